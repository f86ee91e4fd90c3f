/*
 * Reaches into JEI's internal classes by reflection so the chain-crafting features can read
 * private fields, call non-public methods and build internal objects whose class names and
 * signatures differ between JEI builds. The generic helpers type, hasMethod, hasField, field, call
 * and construct resolve members by name and runtime argument types, and cache what they find per
 * class in ClassValue maps. Most of the bookmark, recipe-layout, slot and input helpers below are
 * built on them. Callers probe with hasMethod or hasField before choosing between alternative
 * member names, because field, call and construct throw IllegalStateException when nothing
 * matches.
 */
package org.galrora.chaincrafting.integration.jei;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.runtime.IJeiKeyMapping;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.common.Internal;
import mezz.jei.common.util.ImmutablePoint2i;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.bookmarks.BookmarkList;
import mezz.jei.gui.overlay.bookmarks.BookmarkOverlay;
import mezz.jei.gui.overlay.elements.IElement;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;

public final class JeiInternals {

    private JeiInternals() {
    }

    /**
     * Cache key for call: the same method name used with different runtime argument classes is
     * resolved and cached separately.
     */
    private record Signature(String name, List<Class<?>> arguments) {
    }

    /**
     * Cache key for hasMethod, which only compares the name and the parameter count, never the
     * parameter types.
     */
    private record MethodShape(String name, int arguments) {
    }

    /**
     * Stores false as well as true, so a failed probe is answered from the map on later calls
     * instead of rescanning the class.
     */
    private static final ClassValue<Map<MethodShape, Boolean>> METHOD_SHAPES = new ClassValue<>() {
        protected Map<MethodShape, Boolean> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };
    private static final ClassValue<Map<String, Boolean>> FIELD_SHAPES = new ClassValue<>() {
        protected Map<String, Boolean> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };
    private static final ClassValue<Map<Signature, Method>> METHODS = new ClassValue<>() {
        protected Map<Signature, Method> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };
    /**
     * Holds Field objects that setAccessible has already been called on; only the lookup is
     * cached, and the value is read again on every call.
     */
    private static final ClassValue<Map<String, Field>> FIELDS = new ClassValue<>() {
        protected Map<String, Field> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };
    /**
     * Keyed only by argument classes, because ClassValue already gives each constructed type its
     * own map.
     */
    private static final ClassValue<Map<List<Class<?>>, Constructor<?>>> CONSTRUCTORS = new ClassValue<>() {
        protected Map<List<Class<?>>, Constructor<?>> computeValue(Class<?> type) {
            return new ConcurrentHashMap<>();
        }
    };
    /**
     * Resolved when this class initializes; if neither name loads, type throws and the class fails
     * to initialize, so every helper here becomes unusable.
     */
    private static final Class<?> MOUSE = type("mezz.jei.common.input.MouseUtil", "mezz.jei.gui.input.MouseUtil");

    // Returns the first class that exists among the given names, covering different JEI versions.
    public static Class<?> type(String... names) {
        for (var name : names) {
            try {
                // Passing false loads the class without running its static initializers; names are
                // tried in order and the first that loads wins.
                return Class.forName(name, false, JeiInternals.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new IllegalStateException("Unsupported JEI implementation: " + Arrays.toString(names));
    }

    public static boolean hasMethod(Object owner, String name, int arguments) {
        // A Class owner is probed as that type itself, so static methods can be checked without an
        // instance.
        var type = owner instanceof Class<?> value ? value : owner.getClass();
        return METHOD_SHAPES.get(type).computeIfAbsent(new MethodShape(name, arguments), ignored -> {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                for (var method : current.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == arguments) {
                        return true;
                    }
                }
            }
            // getMethods adds public methods inherited from interfaces, including default methods,
            // which the superclass walk above does not reach.
            for (var method : type.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == arguments) {
                    return true;
                }
            }
            return false;
        });
    }

    public static boolean hasField(Object owner, String name) {
        // The cache is keyed by the owner's runtime class, so unlike hasMethod a Class argument is
        // treated as an ordinary object of type Class.
        return FIELD_SHAPES.get(owner.getClass()).computeIfAbsent(name, ignored -> {
            for (Class<?> current = owner.getClass(); current != null; current = current.getSuperclass()) {
                try {
                    current.getDeclaredField(name);
                    return true;
                } catch (NoSuchFieldException ignored2) {
                }
            }
            return false;
        });
    }

    public static Object field(Object owner, String name) {
        // When the lookup throws, ConcurrentHashMap records no entry, so a missing field is
        // searched for and reported again on every call.
        var field = FIELDS.get(owner.getClass()).computeIfAbsent(name, ignored -> {
            for (Class<?> current = owner.getClass(); current != null; current = current.getSuperclass()) {
                try {
                    var found = current.getDeclaredField(name);
                    found.setAccessible(true);
                    return found;
                } catch (NoSuchFieldException ignored2) {
                }
            }
            throw new IllegalStateException("Missing JEI field: " + owner.getClass().getName() + "." + name);
        });
        try {
            return field.get(owner);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    // Invokes a method by name; a Class owner means a static call.
    public static Object call(Object owner, String name, Object... arguments) {
        var type = owner instanceof Class<?> value ? value : owner.getClass();
        // For example, call(button, "isMouseOver", 1.5, 2.0) builds the key (isMouseOver, [Double,
        // Double]) and, on first use, picks the first declared method that accepts those
        // arguments, walking from the runtime class up through its superclasses. The order of
        // getDeclaredMethods is unspecified, so overloads that both accept the same arguments may
        // resolve either way.
        var method = METHODS.get(type).computeIfAbsent(new Signature(name, argumentTypes(arguments)), ignored -> {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                for (var candidate : current.getDeclaredMethods()) {
                    if (candidate.getName().equals(name) && accepts(candidate.getParameterTypes(), arguments)) {
                        candidate.setAccessible(true);
                        return candidate;
                    }
                }
            }
            // Public methods found here are returned without setAccessible.
            for (var candidate : type.getMethods()) {
                if (candidate.getName().equals(name) && accepts(candidate.getParameterTypes(), arguments)) {
                    return candidate;
                }
            }
            throw new IllegalStateException(
                    "Missing JEI method: " + type.getName() + "." + name + argumentTypes(arguments));
        });
        try {
            // A null receiver makes Method.invoke run a static method, which is why Class owners
            // pass null here.
            return method.invoke(owner instanceof Class<?> ? null : owner, arguments);
        } catch (InvocationTargetException error) {
            // Unwraps the target's own exception so callers see what the JEI method threw rather
            // than a reflection wrapper.
            throw propagate(error.getCause());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    public static Object construct(Class<?> type, Object... arguments) {
        var constructor = CONSTRUCTORS.get(type).computeIfAbsent(argumentTypes(arguments), ignored -> {
            for (var candidate : type.getDeclaredConstructors()) {
                if (accepts(candidate.getParameterTypes(), arguments)) {
                    candidate.setAccessible(true);
                    return candidate;
                }
            }
            throw new IllegalStateException("Missing JEI constructor: " + type.getName() + argumentTypes(arguments));
        });
        try {
            return constructor.newInstance(arguments);
        } catch (InvocationTargetException error) {
            throw propagate(error.getCause());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Rethrows Errors directly and returns everything else so callers can write throw
     * propagate(...). Runtime exceptions pass through unchanged, and checked ones are wrapped in
     * IllegalStateException.
     */
    private static RuntimeException propagate(Throwable error) {
        if (error instanceof Error fatal) {
            throw fatal;
        }
        return error instanceof RuntimeException runtime ? runtime : new IllegalStateException(error);
    }

    private static List<Class<?>> argumentTypes(Object[] arguments) {
        // A null argument becomes Void.class in the key, so a method resolved for a null is reused
        // for later nulls in that position but not for non-null values.
        return Arrays.stream(arguments).map(value -> value == null ? Void.class : value.getClass()).toList();
    }

    private static boolean accepts(Class<?>[] parameters, Object[] arguments) {
        if (parameters.length != arguments.length) {
            return false;
        }
        for (var i = 0; i < parameters.length; i++) {
            // A null fits any reference parameter but never a primitive one, since it could not be
            // unboxed.
            if (arguments[i] == null) {
                if (parameters[i].isPrimitive()) {
                    return false;
                }
            } else {
                var type = parameters[i];
                // Compare primitive parameters against their boxed argument types
                if (type.isPrimitive()) {
                    // Boxed arguments are matched by widening only int, boolean, double, float and
                    // long parameters to their wrappers; an Integer argument, for example, matches
                    // an int parameter but not a long one.
                    type = type == int.class ?
                            Integer.class :
                            type == boolean.class ?
                                    Boolean.class :
                                    type == double.class ?
                                            Double.class :
                                            type == float.class ? Float.class : type == long.class ? Long.class : type;
                }
                if (!type.isInstance(arguments[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    public record Bookmarks(BookmarkList list, Object contents) {

        public void refresh(boolean firstPage) {
            // Prefers a single updateLayout(boolean) method and otherwise falls back to the pair
            // of separate layout methods.
            if (hasMethod(contents, "updateLayout", 1)) {
                call(contents, "updateLayout", firstPage);
            } else if (firstPage) {
                call(contents, "updateLayoutToFirstPage");
            } else {
                // The page anchor is read before the layout update runs, so the update keeps the
                // element that was anchored beforehand visible.
                call(contents, "updateLayoutKeepingPageAnchorVisible", call(contents, "getPageAnchorElement"));
            }
        }
    }

    public static Bookmarks bookmarks(Object overlay) {
        // Yields null for any other overlay, so callers must check for null before using the
        // record.
        return overlay instanceof BookmarkOverlay ?
                new Bookmarks((BookmarkList) field(overlay, "bookmarkList"), field(overlay, "contents")) :
                null;
    }

    public static boolean isBookmarkGrid(Object grid) {
        IJeiRuntime runtime = ChainCraftingJei.runtime();
        var bookmarks = runtime == null ? null : bookmarks(runtime.getBookmarkOverlay());
        // Compares by reference: only the exact grid object held by the bookmark contents counts.
        return bookmarks != null && field(bookmarks.contents(), "ingredientGrid") == grid;
    }

    public static boolean isBookmarkContents(Object contents) {
        IJeiRuntime runtime = ChainCraftingJei.runtime();
        // Yields false while the runtime is not yet available, as ChainCraftingJei.runtime() may
        // return null.
        var bookmarks = runtime == null ? null : bookmarks(runtime.getBookmarkOverlay());
        return bookmarks != null && bookmarks.contents() == contents;
    }

    public static IRecipeLayoutDrawable<?> layout(Object entry) {
        // Uses the recipeLayout accessor when present, otherwise getRecipeLayout.
        return (IRecipeLayoutDrawable<?>) call(entry, hasMethod(entry, "recipeLayout", 0) ? "recipeLayout" : "getRecipeLayout");
    }

    public static Object button(Object entry, boolean bookmark) {
        var accessor = bookmark ? "bookmarkButton" : "transferButton";
        if (hasMethod(entry, accessor, 0)) {
            return call(entry, accessor);
        }
        if (hasField(entry, "buttons")) {
            // In the list form the transfer button is at index 0 and the bookmark button at index
            // 1.
            return ((List<?>) field(entry, "buttons")).get(bookmark ? 1 : 0);
        }
        return null;
    }

    public static boolean overButton(Object entry, boolean bookmark, double x, double y) {
        var button = button(entry, bookmark);
        // The coordinates are boxed to Double and matched against double parameters by accepts.
        return button != null && (boolean) call(button, "isMouseOver", x, y);
    }

    public static void bookmarkBounds(Object entry, Rect2i bounds) {
        var button = button(entry, true);
        if (button == null) {
            return;
        }
        // Without a buttons list there is a single bookmark button, which takes the given bounds
        // directly.
        if (!hasField(entry, "buttons")) {
            call(button, "updateBounds", bounds);
            return;
        }
        var layout = layout(entry);
        // In the list form the given bounds only decide whether the buttons are raised; each
        // visible button's rectangle is rebuilt from the layout's side-button area, offset by the
        // layout origin.
        var origin = layout.getRect();
        // Bounds above the default bookmark area shift every visible button after the first up by one row
        var raised = bounds.m_110086_() < layout.getRecipeBookmarkButtonArea().m_110086_() + origin.m_110086_();
        var index = 0;
        for (var control : (List<?>) field(entry, "buttons")) {
            if (!(boolean) call(control, "isVisible")) {
                continue;
            }
            // Hidden buttons are skipped and take no position, so visible buttons stay packed
            // together.
            var position = index++;
            var relative = (Rect2i) call(layout, "getSideButtonArea", position);
            // For example, if the relative area's m_110091_() is 13, every raised button after the
            // first moves by 15.
            var shift = raised && position > 0 ? relative.m_110091_() + 2 : 0;
            call(control, "updateBounds",
                    new ImmutableRect2i(
                            relative.m_110085_() + origin.m_110085_(),
                            relative.m_110086_() + origin.m_110086_() - shift,
                            relative.m_110090_(),
                            relative.m_110091_()
                    ));
        }
    }

    public static Object slot(int x, int y, int width, int height, int padding) {
        // The five boxed ints match an int-parameter constructor through accepts.
        return construct(type(
                "mezz.jei.gui.overlay.ingredients.IngredientListSlot",
                "mezz.jei.gui.overlay.IngredientListSlot"
        ), x, y, width, height, padding);
    }

    public static List<?> layoutSlots(Object grid, ImmutableRect2i area, Set<ImmutableRect2i> exclusions, ImmutablePoint2i mouse) {
        call(grid, "updateBounds", area, exclusions, mouse);
        // updateBounds must run first, because the slots list is read from the grid's renderer
        // afterwards; List.copyOf returns an unmodifiable snapshot that later layouts do not
        // change.
        return List.copyOf((List<?>) field(field(grid, "ingredientListRenderer"), "slots"));
    }

    public static Object legacyRenderable(IElement<?> element, Object owner) {
        var renderer = type("mezz.jei.gui.overlay.elements.IElementRenderer");
        // Implements the renderer interface by method name, because the interface is loaded by
        // name and cannot be implemented directly.
        var adapter = Proxy.newProxyInstance(renderer.getClassLoader(), new Class<?>[] {renderer}, (proxy, method, args) -> {
            if (method.getName().equals("render")) {
                // args[0] is the graphics context, args[2] the slot area and args[3] the inset;
                // the row drawable is drawn at the inset area's corner, and nothing is drawn when
                // renderElement returns null.
                var area = ((ImmutableRect2i) args[2]).insetBy((int) args[3]);
                IDrawable row = ChainBookmarkGroups.renderElement(element, area);
                if (row != null) {
                    row.draw((GuiGraphics) args[0], area.x(), area.y());
                }
                return null;
            }
            if (method.getName().equals("drawTooltip")) {
                // Tooltips go to the owner's own renderer for the element's ingredient type, and
                // the original argument array is passed on as the varargs of call.
                var nativeRenderer = call(
                        field(owner, "elementRenderers"),
                        "get",
                        element.getTypedIngredient().getType()
                );
                return call(nativeRenderer, "drawTooltip", args);
            }
            // hashCode and equals use proxy identity; every other method, such as toString,
            // returns the fixed label.
            return method.getName().equals("hashCode") ? System.identityHashCode(proxy) :
                    method.getName().equals("equals") ? proxy == args[0] : "Chain crafting legacy renderer";
        });
        return construct(type("mezz.jei.gui.overlay.elements.RenderableElement"), element, adapter);
    }

    public static ImmutableRect2i area(Object slot) {
        return (ImmutableRect2i) call(slot, "getArea");
    }

    public static boolean blocked(Object slot) {
        return (boolean) call(slot, "isBlocked");
    }

    public static int padding(Object slot) {
        // Reads padding through the getter when it exists, otherwise from the field.
        return (int) (hasMethod(slot, "getPadding", 0) ? call(slot, "getPadding") : field(slot, "padding"));
    }

    public static boolean simulate(Object input) {
        return (boolean) call(input, "isSimulate");
    }

    public static IJeiKeyMapping key(String name) {
        // The name is the accessor method to call on the key-mappings object, invoked with no
        // arguments.
        return (IJeiKeyMapping) call(Internal.getKeyMappings(), name);
    }

    public static double mouseX(Object input) {
        // Casting to Number accepts either an int or a double coordinate from the input.
        return ((Number) call(input, "getMouseX")).doubleValue();
    }

    public static double mouseY(Object input) {
        return ((Number) call(input, "getMouseY")).doubleValue();
    }

    public static double mouseX() {
        return ((Number) call(MOUSE, "getX")).doubleValue();
    }

    public static double mouseY() {
        return ((Number) call(MOUSE, "getY")).doubleValue();
    }

    public static Object bookmarkHandler(Object handler, BiPredicate<Double, Double> within) {
        var type = type("mezz.jei.gui.input.handlers.SameElementInputHandler");
        // The handler's mouse-area type is taken from the second parameter of the constructor that
        // getConstructors lists first, and the proxy is built for that type.
        return construct(type, handler, mouseArea(type.getConstructors()[0].getParameterTypes()[1], within));
    }

    // Proxies a mouse-over interface of the given type, answering only isMouseOver.
    private static Object mouseArea(Class<?> type, BiPredicate<Double, Double> within) {
        // Any method other than isMouseOver returns null from the proxy.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                method.getName().equals("isMouseOver") ? within.test(((Number) args[0]).doubleValue(), ((Number) args[1]).doubleValue()) : null);
    }

    public static Object action(Consumer<Object> execute, BiPredicate<Double, Double> within) {
        var action = construct(type("mezz.jei.common.input.interaction.InputAction"), execute);
        // Returns whatever within yields after InputAction has been built around the consumer and
        // given the proxied mouse area.
        return call(action, "within", mouseArea(type("mezz.jei.common.input.IMouseOverable"), within));
    }

}
