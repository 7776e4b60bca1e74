// Stand-in for the host client's EventBus: calls the @Subscribe methods of registered objects, highest priority first.
package net.runelite.client.eventbus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import javax.inject.Singleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class EventBus
{
	private static final Logger log = LoggerFactory.getLogger(EventBus.class);

	private static final class Subscriber
	{
		final Object owner;
		final Class<?> type;
		final float priority;
		final Consumer<Object> handler;

		Subscriber(Object owner, Class<?> type, float priority, Consumer<Object> handler)
		{
			this.owner = owner;
			this.type = type;
			this.priority = priority;
			this.handler = handler;
		}
	}

	private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

	/** Registers every @Subscribe method (one parameter: the event type) of the object and its superclasses. */
	public void register(Object object)
	{
		List<Subscriber> added = new ArrayList<>();
		for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Method m : c.getDeclaredMethods())
			{
				Subscribe sub = m.getAnnotation(Subscribe.class);
				if (sub == null || m.getParameterCount() != 1)
				{
					continue;
				}
				m.setAccessible(true);
				added.add(new Subscriber(object, m.getParameterTypes()[0], sub.priority(), event ->
				{
					try
					{
						m.invoke(object, event);
					}
					catch (ReflectiveOperationException e)
					{
						log.warn("Uncaught exception in event subscriber {}", m, e.getCause() != null ? e.getCause() : e);
					}
				}));
			}
		}
		addAll(added);
	}

	public <T> void register(Class<T> type, Consumer<T> handler, float priority)
	{
		@SuppressWarnings("unchecked")
		Consumer<Object> h = (Consumer<Object>) handler;
		addAll(List.of(new Subscriber(handler, type, priority, h)));
	}

	public void unregister(Object object)
	{
		subscribers.removeIf(s -> s.owner == object);
	}

	private synchronized void addAll(List<Subscriber> added)
	{
		List<Subscriber> all = new ArrayList<>(subscribers);
		all.addAll(added);
		all.sort(Comparator.comparingDouble((Subscriber s) -> -s.priority));
		subscribers.clear();
		subscribers.addAll(all);
	}

	public void post(Object event)
	{
		for (Subscriber s : subscribers)
		{
			// Matching by isInstance also delivers events to handlers of a supertype. RuneLite's
			// EventBus looks up subscribers by the event's exact class.
			if (s.type.isInstance(event))
			{
				try
				{
					s.handler.accept(event);
				}
				catch (RuntimeException e)
				{
					log.warn("Uncaught exception in event subscriber", e);
				}
			}
		}
	}
}
