/**
 * The listener type ZombieCanvas declares; nothing calls a method on it.
 */
public interface GameListener {
}
