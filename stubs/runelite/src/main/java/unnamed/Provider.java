// Stand-in for the gamepack's cipher provider class that RsaKeys names (host game, not served anywhere).
package unnamed;

public class Provider {
}
