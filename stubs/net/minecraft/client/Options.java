// Plain stand-in for Minecraft's net.minecraft.client.Options: not the class itself; only what this mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

public class Options {
    public boolean f_92062_; // hideGui
    /** Every key mapping: the movement, use and hotbar keys plus those added by RegisterKeyMappingsEvent. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public final KeyMapping f_92085_ = movementKey("key.forward", 87); // keyUp
    public final KeyMapping f_92086_ = movementKey("key.left", 65); // keyLeft
    public final KeyMapping f_92087_ = movementKey("key.back", 83); // keyDown
    public final KeyMapping f_92088_ = movementKey("key.right", 68); // keyRight
    public final KeyMapping f_92089_ = movementKey("key.jump", 32); // keyJump
    public final KeyMapping f_92090_ = movementKey("key.sneak", 340); // keyShift
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay"); // keyUse
    public final KeyMapping[] f_92056_ = new KeyMapping[9]; // keyHotbarSlots
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", InputConstants.Type.KEYSYM, 294, "key.categories.misc");
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public Options() {
        keyMappings.add(f_92095_);
        keyMappings.add(keyTogglePerspective);
        for (int i = 0; i < 9; i++) {
            f_92056_[i] = new KeyMapping("key.hotbar." + (i + 1), InputConstants.Type.KEYSYM, 49 + i, "key.categories.inventory");
            keyMappings.add(f_92056_[i]);
        }
    }

    private KeyMapping movementKey(String name, int keyCode) {
        KeyMapping key = new KeyMapping(name, InputConstants.Type.KEYSYM, keyCode, "key.categories.movement");
        keyMappings.add(key);
        return key;
    }

    public CameraType m_92176_() { // getCameraType
        return cameraType;
    }

    public void m_92157_(CameraType type) { // setCameraType
        this.cameraType = type;
    }
}
