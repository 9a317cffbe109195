package nova.visual.util;

/**
 * Marks a panel whose connections leave it with a short stub before they turn.
 */
public interface OffsetComponent {
}
