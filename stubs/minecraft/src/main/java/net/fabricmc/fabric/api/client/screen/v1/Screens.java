// Stand-in for Fabric API's Screens: a screen's buttons as a list (adding one adds it to the screen).
package net.fabricmc.fabric.api.client.screen.v1;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.List;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;

public final class Screens {
    private Screens() {}

    public static List<class_339> getButtons(class_437 screen) {
        // Unlike Fabric API's button list, this view has no set, so set throws
        // UnsupportedOperationException from AbstractList.
        return new AbstractList<>() {
            private List<class_339> buttons() {
                return screen.method_25396().stream().filter(c -> c instanceof class_339).map(c -> (class_339) c).toList();
            }

            @Override
            public class_339 get(int index) { return buttons().get(index); }

            @Override
            public int size() { return buttons().size(); }

            /** add(index, button): into the screen's children and drawables, before the button now at index. */
            @Override
            public void add(int index, class_339 button) {
                List<class_339> now = buttons();
                class_339 before = index < now.size() ? now.get(index) : null;
                for (List<Object> list : lists()) {
                    int at = before == null ? -1 : list.indexOf(before);
                    list.add(at < 0 ? list.size() : at, button);
                }
            }

            /** remove(index): out of the screen's children and drawables. */
            @Override
            public class_339 remove(int index) {
                class_339 button = buttons().get(index);
                for (List<Object> list : lists()) list.remove(button);
                return button;
            }

            @SuppressWarnings("unchecked")
            private List<List<Object>> lists() {
                try {
                    java.lang.reflect.Field children = class_437.class.getDeclaredField("children");
                    java.lang.reflect.Field drawables = class_437.class.getDeclaredField("field_33816");
                    children.setAccessible(true);
                    drawables.setAccessible(true);
                    return List.of((List<Object>) children.get(screen), (List<Object>) drawables.get(screen));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public boolean add(class_339 button) {
                try {
                    Method add = class_437.class.getDeclaredMethod("method_37063", class_364.class);
                    add.setAccessible(true);
                    add.invoke(screen, button);
                    return true;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
