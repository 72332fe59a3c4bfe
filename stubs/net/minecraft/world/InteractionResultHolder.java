// Stand-in for Minecraft 1.21.1's InteractionResultHolder: an interaction result with the (item) value it produced.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) { this.result = result; this.object = object; }

    public InteractionResult getResult() { return result; }
    public T getObject() { return object; }

    public static <T> InteractionResultHolder<T> success(T v) { return new InteractionResultHolder<>(InteractionResult.SUCCESS, v); }
    public static <T> InteractionResultHolder<T> consume(T v) { return new InteractionResultHolder<>(InteractionResult.CONSUME, v); }
    public static <T> InteractionResultHolder<T> pass(T v) { return new InteractionResultHolder<>(InteractionResult.PASS, v); }
    public static <T> InteractionResultHolder<T> fail(T v) { return new InteractionResultHolder<>(InteractionResult.FAIL, v); }
    public static <T> InteractionResultHolder<T> sidedSuccess(T v, boolean clientSide) { return clientSide ? success(v) : consume(v); }
}
