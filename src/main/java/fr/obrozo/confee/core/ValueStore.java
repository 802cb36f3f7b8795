package fr.obrozo.confee.core;

/** Where an option keeps its current value: memory, or a field of the mod's config instance. */
public interface ValueStore<T> {

    T get();

    void set(T value);

    /** A store in memory holding {@code initial} until set; values are kept as given, without copy. */
    static <T> ValueStore<T> memory(T initial) {
        return new ValueStore<>() {
            private T value = initial;

            @Override
            public T get() {
                return value;
            }

            @Override
            public void set(T value) {
                this.value = value;
            }
        };
    }
}
