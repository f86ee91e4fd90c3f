// Stand-in for Storage Drawers' Capabilities: the drawer group is the block entity that implements it.
package com.jaquadro.minecraft.storagedrawers.capabilities;

import com.jaquadro.minecraft.storagedrawers.api.storage.IDrawerGroup;
import com.texelsaurus.minecraft.chameleon.capabilities.ChameleonCapability;

public class Capabilities {
    public static final ChameleonCapability<IDrawerGroup> DRAWER_GROUP =
            (level, pos) -> level.m_7702_(pos) instanceof IDrawerGroup group ? group : null;
}
