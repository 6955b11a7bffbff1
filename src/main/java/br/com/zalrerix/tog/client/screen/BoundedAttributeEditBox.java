/*
 * A text field for one attribute that accepts up to two digit characters and checks its range only
 * when read. Out-of-range values are kept, and refreshColor marks them in the error colour.
 */
package br.com.zalrerix.tog.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class BoundedAttributeEditBox extends EditBox {

    private final int minimum;

    private final int maximum;

    BoundedAttributeEditBox(Font font, int x, int y, int width, int height, Component narration, int minimum, int maximum) {
        super(font, x, y, width, height, narration);
        this.minimum = minimum;
        this.maximum = maximum;
        // Two characters limit any typed value to the range 0..99.
        this.m_94199_(2);
        // The filter admits only empty text or all-digit text, so parsing can fail only on empty
        // text.
        this.m_94153_(value -> value.isEmpty() || value.chars().allMatch(Character::isDigit));
        this.m_94182_(false);
    }

    int numericValue() {
        try {
            // Empty text yields -1, which fails any range whose minimum is 0 or more; for example,
            // "" gives -1, which is outside 6..16.
            return Integer.parseInt(this.m_94155_());
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    boolean hasValidRange() {
        int value = numericValue();
        // Both bounds are inclusive, so 6 and 16 both pass for the range 6..16.
        return value >= minimum && value <= maximum;
    }

    void refreshColor() {
        this.m_94202_(hasValidRange() ? AdminRpgTheme.CYAN : AdminRpgTheme.ERROR);
    }
}
