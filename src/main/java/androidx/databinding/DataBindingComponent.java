package androidx.databinding;

/**
 * Normally generated per app by the data-binding compiler (the runtime AAR does not ship it). This
 * app declares no instance binding adapters, so it has no methods.
 */
public interface DataBindingComponent {
}
