/*
 * Decides whether each viewer mixin should be applied by reading the target class's bytecode
 * through the Mixin service. It then checks for the one method or field that the named mixin
 * depends on. Each known mixin name suffix maps to a single member check, and any other mixin name
 * is applied unconditionally. A target class that cannot be found turns the mixin off, while a
 * read error stops loading altogether.
 */
package org.galrora.chaincrafting.mixin;

import java.io.IOException;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.service.MixinService;

/// Viewer mixins activate only when the members they target exist in the loaded viewer classes.
public final class ViewerMixinSelector {

    /**
     * The class only holds a static check and is never instantiated.
     */
    private ViewerMixinSelector() {
    }

    public static boolean applies(String target, String mixinClassName) {
        ClassNode node;
        try {
            node = MixinService.getService().getBytecodeProvider().getClassNode(target);
        } catch (ClassNotFoundException exception) {
            // A target that cannot be found counts as not matching, so the mixin is skipped
            // instead of failing to apply.
            return false;
        } catch (IOException exception) {
            // Here the class exists but its bytes could not be read, so rethrowing unchecked stops
            // loading rather than quietly dropping the mixin.
            throw new IllegalStateException("Cannot inspect viewer target " + target, exception);
        }

        // Mixins are matched by simple-name suffix, so the package prefix does not matter; the
        // descriptor prefix picks the transferRecipe overload whose first parameter is
        // IRecipeTransferManager.
        if (mixinClassName.endsWith(".ChainRecipeTransferMixin")) {
            return node.methods.stream().anyMatch(method -> method.name.equals("transferRecipe") &&
                    method.desc.startsWith("(Lmezz/jei/api/recipe/transfer/IRecipeTransferManager;"));
        }
        // This matches a transferRecipe whose last two parameters are booleans and which returns
        // Optional, for example "(Lx;Ly;ZZ)Ljava/util/Optional;".
        if (mixinClassName.endsWith(".ModernRecipeTransferMixin")) {
            return node.methods.stream().anyMatch(method -> method.name.equals("transferRecipe") &&
                    method.desc.endsWith(";ZZ)Ljava/util/Optional;"));
        }
        if (mixinClassName.endsWith(".ChainRecipeBookmarkInputMixin")) {
            return node.methods.stream().anyMatch(method -> method.name.equals("handleBookmark"));
        }
        if (mixinClassName.endsWith(".ChainBookmarkOverlayRendererMixin")) {
            return node.fields.stream().anyMatch(field -> field.name.equals("renderOverlays"));
        }
        if (mixinClassName.endsWith(".LegacyBookmarkRendererMixin")) {
            return node.methods.stream().anyMatch(method -> method.name.equals("createRenderableElement"));
        }
        return true;
    }
}
