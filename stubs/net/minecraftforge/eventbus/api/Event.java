// Plain stand-in for Forge's net.minecraftforge.eventbus.api.Event: not the class itself; only what this mod uses.
package net.minecraftforge.eventbus.api;

public class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    private boolean canceled;
    private Result result = Result.DEFAULT;

    public Event() {}

    public boolean isCancelable() { return getClass().isAnnotationPresent(Cancelable.class); }

    public boolean isCanceled() { return canceled; }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) throw new UnsupportedOperationException("Attempted to cancel a non cancellable event " + getClass().getName());
        canceled = cancel;
    }

    /**
     * Forge's Event also offers hasResult(). This stub has none.
     */
    public Result getResult() { return result; }

    public void setResult(Result value) { result = value; }

    /** Type argument for generic events (AttachCapabilitiesEvent&lt;Entity&gt;); null for plain events. */
    public java.lang.reflect.Type getGenericType() { return null; }
}
