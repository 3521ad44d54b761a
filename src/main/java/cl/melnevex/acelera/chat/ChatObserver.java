/*
 * Contract for ChatConnection observers: update takes positional event arguments, plus disconnect.
 */
package cl.melnevex.acelera.chat;

public interface ChatObserver {
    void update(Object... args);

    void disconnect();
}
