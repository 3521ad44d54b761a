/*
 * Lets the menu fragment ask its host activity to switch content or highlight.
 */
package cl.melnevex.acelera;

public interface MenuBridge {
    void menu(int id);
    void setActive(int id);
}
