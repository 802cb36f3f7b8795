package fr.obrozo.confee.ui.widget;

import fr.obrozo.confee.ui.Ui;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Base of the controls that pick one value out of a fixed list. The widget keeps no value of its
 * own: it reads the current one from the getter and writes choices through the setter.
 */
public abstract class ChoiceWidget<T> extends ConfeeWidget {

    private final Component label;
    protected final List<T> values;
    protected final Function<T, Component> names;
    protected final Supplier<T> getter;
    private final Consumer<T> setter;

    protected ChoiceWidget(Ui ui, int height, Component label, List<T> values,
                           Function<T, Component> names, Supplier<T> getter, Consumer<T> setter) {
        super(ui, 100, height);
        this.label = label;
        this.values = values;
        this.names = names;
        this.getter = getter;
        this.setter = setter;
    }

    /** The position of the current value in {@link #values}, or -1 when it is not listed. */
    public int currentIndex() {
        T current = getter.get();
        for (int i = 0; i < values.size(); i++) {
            if (Objects.equals(values.get(i), current)) return i;
        }
        return -1;
    }

    /** Writes a value through the setter. */
    protected void choose(T value) {
        setter.accept(value);
    }

    @Override
    public Component narration() {
        int i = currentIndex();
        return Component.translatable("confee.narration.choice", label,
                i < 0 ? Component.empty() : names.apply(values.get(i)));
    }
}
