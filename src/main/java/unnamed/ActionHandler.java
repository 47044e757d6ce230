package unnamed;

/**
 * A screen's main action, run by FormClickListener case 1.
 */
public interface ActionHandler {
    void perform();
}
