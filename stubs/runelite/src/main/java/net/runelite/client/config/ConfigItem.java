// Stand-in for the host client's @ConfigItem: one setting of a Config interface.
package net.runelite.client.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConfigItem
{
	int position() default -1;

	String keyName();

	String name();

	String description() default "";

	boolean hidden() default false;

	boolean secret() default false;

	String warning() default "";

	String section() default "";
}
