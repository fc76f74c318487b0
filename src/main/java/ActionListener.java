/**
 * Receives the widget that a Layout fires: the focused item or a soft-key label on OK, the back
 * label on Back, or a tapped item.
 */
public interface ActionListener {
    /**
     * Receives the widget itself, whichever of the cases above fired.
     */
    void actionPerformed(Widget item);
}
