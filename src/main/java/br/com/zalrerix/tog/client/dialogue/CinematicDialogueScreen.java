/*
 * Plays a DialogueSequence one step at a time inside a panel, revealing each step's translated
 * text two characters per tick with a typing sound. A step without choices moves on when the
 * player clicks, or presses Space or Enter. A step with choices waits until a button or key 1 to 4
 * is used. The server is told about each step change, the final step, the chosen option, or a
 * cancel on close. The tick, render and input handlers share currentStepIndex, fullText,
 * typewriterChars and choiceButtons. loadCurrentStep must run whenever the index changes so that
 * text, wrapping and buttons match the step.
 */
package br.com.zalrerix.tog.client.dialogue;

import br.com.zalrerix.tog.client.ui.TowerUiTheme;
import br.com.zalrerix.tog.dialogue.DialogueSequence;
import br.com.zalrerix.tog.dialogue.network.DialogueAdvanceC2S;
import br.com.zalrerix.tog.dialogue.network.DialogueCancelC2S;
import br.com.zalrerix.tog.dialogue.network.DialogueChoiceC2S;
import br.com.zalrerix.tog.network.TogNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

public final class CinematicDialogueScreen extends Screen {
    private final DialogueSequence.Sequence sequence;
    /**
     * This is an index into sequence.steps(). Only advance increments it, and only while it is
     * below the last index.
     */
    private int currentStepIndex = 0;
    /**
     * This is how many characters of fullText are revealed. Once it equals fullText.length(),
     * typing is done, which unlocks advancing, choosing and the number keys.
     */
    private int typewriterChars = 0;
    private int tickCounter = 0;
    private String fullText = "";
    private List<FormattedCharSequence> wrappedLines = List.of();
    private final ArrayList<Button> choiceButtons = new ArrayList<>();
    /**
     * This is set once the final advance, a choice or a cancel has been sent, so closing the
     * screen reports a cancel only when nothing else ended the dialogue.
     */
    private boolean resolved;

    public CinematicDialogueScreen(DialogueSequence.Sequence sequence) {
        super(Component.m_237115_("screen.tog_ascension.dialogue.title"));
        this.sequence = sequence;
    }

    boolean matchesSequence(String expectedSequenceId) {
        return sequence.sequenceId().equals(expectedSequenceId);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Each call reloads the current step, so typing restarts from zero and the step's sound
        // cue plays again.
        loadCurrentStep();
    }

    private void loadCurrentStep() {
        // An index out of range leaves the previous text and buttons in place; with an empty steps
        // list this always returns.
        if (currentStepIndex < 0 || currentStepIndex >= sequence.steps().size()) {
            return;
        }

        DialogueSequence.Step step = sequence.steps().get(currentStepIndex);
        // Arguments accepted by isLiteralArgument become literal text from literalArgumentValue.
        // All others are treated as translation keys and translated before being inserted into the
        // step text.
        Object[] arguments = step.translationArguments().stream()
                .map(value -> DialogueSequence.isLiteralArgument(value)
                        ? (Component) Component.m_237113_(DialogueSequence.literalArgumentValue(value))
                        : (Component) Component.m_237115_(value))
                .toArray();
        // The text is flattened to a plain string so the typewriter can cut it by character index;
        // the component's styling is not kept when it is rendered.
        this.fullText = Component.m_237110_(step.textKey(), arguments).getString();
        this.typewriterChars = 0;
        updateWrappedLines();

        // Play the step's sound cue, if any
        playStepSound(step.soundCue());

        // Register interactive choice buttons
        rebuildChoiceButtons(step);
    }

    private void rebuildChoiceButtons(DialogueSequence.Step step) {
        m_169413_();
        // The list is emptied together with the screen's widgets, so it holds only the current
        // step's buttons.
        choiceButtons.clear();

        if (step.choices().isEmpty()) {
            return;
        }

        // Choice buttons use the taller panel layout
        int boxMargin = 30;
        int boxLeft = boxMargin;
        // These numbers repeat the 160-pixel panel that m_88315_ draws for steps with choices;
        // changing one without the other moves the buttons off the panel.
        int boxRight = f_96543_ - boxMargin;
        int boxHeight = 160;
        int boxBottom = f_96544_ - 20;
        int boxTop = boxBottom - boxHeight;
        
        // Stack the buttons vertically below the text
        int choiceHeight = 20;
        int gap = 4;
        // The button width is the panel's inner width minus 32 pixels of padding, but never less
        // than 120; with f_96543_ at 400 this is 400 - 60 - 32 = 308.
        int itemWidth = Math.max(120, (boxRight - boxLeft - 32));
        int startX = boxLeft + 16;
        // The buttons start 72 pixels below the panel top, leaving room for the text, and each
        // next one sits 24 pixels lower, so the third is at startY + 48.
        int startY = boxTop + 72;

        for (int i = 0; i < step.choices().size(); i++) {
            DialogueSequence.Choice choice = step.choices().get(i);
            // The lambda captures this iteration's choice, so each button sends its own id to
            // choose.
            Button choiceButton = Button.m_253074_(Component.m_237115_(choice.textKey()), button -> {
                choose(choice.id());
            }).m_252987_(startX, startY + i * (choiceHeight + gap), itemWidth, choiceHeight).m_253136_();
            
            // Keep choice buttons hidden and inactive until the typewriter effect completes
            choiceButton.f_93624_ = false;
            choiceButton.f_93623_ = false;
            
            // The button kept is the one returned by m_142416_, so later calls to
            // setChoicesVisible act on that instance.
            choiceButton = this.m_142416_(choiceButton);
            choiceButtons.add(choiceButton);
        }
    }

    private void updateWrappedLines() {
        // Only the revealed part is wrapped, so the lines grow as text types out. The wrap width
        // is f_96543_ minus 80, but at least 100.
        int maxTextWidth = Math.max(100, f_96543_ - 80);
        String visibleText = fullText.substring(0, Math.min(typewriterChars, fullText.length()));
        this.wrappedLines = f_96547_.m_92923_(Component.m_237113_(visibleText), maxTextWidth);
    }

    private void playStepSound(String soundCue) {
        if (soundCue == null || soundCue.isBlank()) {
            return;
        }
        // If m_135820_ returns null for the cue, no sound is played and the step still loads.
        ResourceLocation soundId = ResourceLocation.m_135820_(soundCue);
        if (soundId != null) {
            SoundEvent sound = SoundEvent.m_262824_(soundId);
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, 1.0F, 0.4F));
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // tickCounter is never reset; it sets the rhythm of the typing sound and the prompt bounce
        // across steps.
        tickCounter++;

        // Reveal the text progressively with a periodic typing sound
        if (typewriterChars < fullText.length()) {
            // For a 5-character text, the count goes 0, 2, 4, then 6, which is clamped to 5 on the
            // third tick.
            typewriterChars += 2; // 2 chars per tick for fast cinematic typing
            if (typewriterChars > fullText.length()) {
                typewriterChars = fullText.length();
            }
            updateWrappedLines();

            // Unveil choice buttons once typewriter animation is fully complete
            if (typewriterChars == fullText.length()) {
                setChoicesVisible(true);
            }

            // The typing sound plays on every third tick, and only while characters are still
            // being revealed.
            if (tickCounter % 3 == 0) {
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.get(), 1.8F, 0.08F));
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // With no valid step, nothing is drawn, including widgets.
        if (sequence.steps().isEmpty() || currentStepIndex >= sequence.steps().size()) {
            return;
        }

        DialogueSequence.Step step = sequence.steps().get(currentStepIndex);
        DialogueSequence.Speaker speaker = step.speaker();

        // The panel is taller when the step has choices
        int boxMargin = 30;
        boolean hasSetChoices = !step.choices().isEmpty();
        // The 160 here must match the panel height used in rebuildChoiceButtons.
        int boxHeight = hasSetChoices ? 160 : 85;
        int boxLeft = boxMargin;
        int boxRight = f_96543_ - boxMargin;
        int boxBottom = f_96544_ - 20;
        int boxTop = boxBottom - boxHeight;

        // Draw the dialogue panel with a border in the speaker's color
        TowerUiTheme.panel(graphics, boxLeft, boxTop, boxRight, boxBottom);
        TowerUiTheme.drawBorder(graphics, boxLeft, boxTop, boxRight, boxBottom, speaker.color());

        // Draw character name sticker at the top left of the panel
        int nameWidth = f_96547_.m_92852_(Component.m_237115_(speaker.nameKey())) + 16;
        int nameHeight = 16;
        int nameLeft = boxLeft + 12;
        // The name sticker starts 8 pixels above the panel top, so it overlaps the panel's top
        // border.
        int nameTop = boxTop - 8;
        int nameRight = nameLeft + nameWidth;
        int nameBottom = nameTop + nameHeight;

        // Shadow and border for name sticker
        graphics.m_280509_(nameLeft + 1, nameTop + 1, nameRight + 1, nameBottom + 1, 0xA0000000);
        graphics.m_280509_(nameLeft, nameTop, nameRight, nameBottom, 0xFA05090E); // Deep Dark card
        TowerUiTheme.drawBorder(graphics, nameLeft, nameTop, nameRight, nameBottom, speaker.color());

        graphics.m_280614_(f_96547_, Component.m_237115_(speaker.nameKey()), nameLeft + 8, nameTop + 4, speaker.color(), false);

        // Render dialogue text
        int lineY = boxTop + 18;
        for (FormattedCharSequence line : wrappedLines) {
            graphics.m_280649_(f_96547_, line, boxLeft + 16, lineY, 0xFFF1F6F5, false);
            // Each wrapped line moves down by f_96547_.f_92710_ plus 3 pixels.
            lineY += f_96547_.f_92710_ + 3;
        }

        if (hasSetChoices) {
            // Choice buttons take the place of the continue prompt
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            return;
        }

        // Draw cinematic "continue" prompt
        boolean isLastStep = currentStepIndex == sequence.steps().size() - 1;
        String promptKey = isLastStep ? "screen.tog_ascension.dialogue.finish" : "screen.tog_ascension.dialogue.next";
        Component promptText = Component.m_237115_(promptKey);
        int promptWidth = f_96547_.m_92852_(promptText);

        // Bounce animation for prompt
        int promptX = boxRight - promptWidth - 14;
        int promptY = boxBottom - 14;
        // The offset switches every 6 ticks: ticks 0 to 5 give 0, and ticks 6 to 11 give 1.
        int bounceOffset = (tickCounter / 6) % 2 == 0 ? 0 : 1;

        graphics.m_280614_(f_96547_, promptText, promptX, promptY - bounceOffset, 0xFFF0D27A, false);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void advance() {
        // While text is still typing, the first press only completes it, so a second press is
        // needed to move on.
        if (typewriterChars < fullText.length()) {
            // Instantly fill text on click
            typewriterChars = fullText.length();
            updateWrappedLines();
            setChoicesVisible(true);
            return;
        }

        // If there are choices, the user must select one!
        if (!sequence.steps().get(currentStepIndex).choices().isEmpty()) {
            return;
        }

        if (currentStepIndex < sequence.steps().size() - 1) {
            currentStepIndex++;
            loadCurrentStep();
            // The packet carries the new index, sent after the step has loaded locally, with the
            // finished flag false.
            TogNetwork.sendDialogueAdvance(new DialogueAdvanceC2S(sequence.sequenceId(), currentStepIndex, false));
            return;
        }

        // resolved is set before m_7379_ so the close override does not also send a cancel.
        resolved = true;
        TogNetwork.sendDialogueAdvance(new DialogueAdvanceC2S(sequence.sequenceId(), currentStepIndex, true));
        m_7379_();
    }

    private void choose(String choiceId) {
        if (typewriterChars < fullText.length()) {
            return;
        }
        
        // Hide and disable choices immediately to prevent double clicks
        setChoicesVisible(false);
        
        resolved = true;
        // The choice is reported with the current index, and the screen closes without moving to
        // another step locally.
        TogNetwork.sendDialogueChoice(new DialogueChoiceC2S(sequence.sequenceId(), currentStepIndex, choiceId));
        m_7379_();
    }

    private void setChoicesVisible(boolean visible) {
        for (Button button : choiceButtons) {
            button.f_93624_ = visible;
            button.f_93623_ = visible;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The super handler gets the click first, so a click on a button is not also treated as
        // advancing. Any other left click (button 0) advances, and other mouse buttons return
        // false.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0) {
            advance();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Space and Enter behave the same as a left click.
        if (keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_ENTER) {
            advance();
            return true;
        }
        
        // Handle choices by number keys (1, 2, 3, 4)
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_4 && typewriterChars >= fullText.length() && !sequence.steps().get(currentStepIndex).choices().isEmpty()) {
            int index = keyCode - GLFW.GLFW_KEY_1;
            List<DialogueSequence.Choice> choices = sequence.steps().get(currentStepIndex).choices();
            if (index < choices.size()) {
                choose(choices.get(index).id());
            }
            return true;
        }

        // Escape closes the screen and reports a cancel unless the dialogue was already resolved.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // The resolved check sends at most one cancel, and none after a final advance or a choice.
        if (!resolved) {
            resolved = true;
            TogNetwork.sendDialogueCancel(new DialogueCancelC2S(sequence.sequenceId()));
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
