// Plain stand-in for Minecraft's net.minecraft.client.Options: not the class itself; only what this mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

public class Options {
    public boolean f_92062_; // hideGui
    public final KeyMapping[] f_92056_ = new KeyMapping[9]; // keyHotbarSlots
    /** Every key mapping, the hotbar keys plus those added by RegisterKeyMappingsEvent. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options() {
        for (int i = 0; i < 9; i++) {
            f_92056_[i] = new KeyMapping("key.hotbar." + (i + 1), InputConstants.Type.KEYSYM, 49 + i, "key.categories.inventory");
            keyMappings.add(f_92056_[i]);
        }
    }

    public CameraType m_92176_() { // getCameraType
        return cameraType;
    }

    public void m_92157_(CameraType type) { // setCameraType
        this.cameraType = type;
    }
}
