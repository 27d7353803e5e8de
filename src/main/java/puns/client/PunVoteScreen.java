/*
 * Shows a pun's question and answer on a textured panel, with shuffled reaction buttons in two
 * rows of five columns, a button that opens a wheel, and a tilted approval-rating label. The
 * constructor starts a stats fetch, and init lays out the widgets. A reaction press goes through
 * startAnimation, which records the vote, refetches stats, shakes the screen and spawns floating
 * score text. Each render frame draws the text, buttons, rating, wheel and floating texts inside
 * one shaken pose, then closes the screen two seconds after a reaction. Resizing rebuilds the
 * widgets but carries the wheel's motion across.
 */
package puns.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import puns.Puns;
import puns.data.PunDataLoader;
import puns.data.ReactionType;

public class PunVoteScreen extends PunIntroScreen {
    public static final ResourceLocation guiTex = Puns.identifier("textures/gui/pun_vote.png");
    /**
     * The panel is 270x190. The same size serves as the blit region, the texture size and the
     * basis for centring, so a new texture must match it.
     */
    public final int texWidth = 270;
    public final int texHeight = 190;

    public PunVoteScreen(PunDataLoader.PunEntry pun) {
        super(null);
        // A null pun becomes a placeholder entry with id -1, so render and the stats calls never
        // dereference null.
        if (pun == null) pun = new PunDataLoader.PunEntry(-1, "The pun was intended", "Though it was never received");
        this.pun = pun;
        this.stats = Puns.SERVER_PUN_STATS_HANDLER;

        Puns.debugMessage("Opening PunVoteScreen for pun: " + pun + ", refreshing stats cache");
        // The fetch starts before the wheel is built, so the first frames may draw whatever rating
        // the handler already holds.
        stats.asyncFetchStats(this.pun); // Refresh stats cache for this pun
        this.wheel = new WheelOfFortune(this);
        ticksSinceLastStatsRefresh = 0;

        Puns.debugMessage("Using stats handler: " + Puns.SERVER_PUN_STATS_HANDLER.getClass().getSimpleName());
    }

    @Override
    public boolean canReloadPuns() { return false; }

    @Override
    protected void init() {
        // Five columns 30 px apart span 150 px. With a width of 400, startX is 125 and the columns
        // sit at 125, 155, 185, 215 and 245.
        int spacing = 30;
        int totalWidth = 5 * spacing;
        int startX = (this.width / 2) - (totalWidth / 2);
        int rowY1 = this.height / 2 + 5;
        int rowY2 = rowY1 + 30;

        // Shuffle reactions for randomized display
        List<ReactionType> reactions = new ArrayList<>(ORDERED_REACTIONS_FOR_WHEEL);
        // The shuffle runs on every init, so a resize also reorders the reaction buttons.
        Collections.shuffle(reactions);

        for (int i = 0; i < reactions.size(); i++) {
            // Indices 0 to 4 fill the first row, and every later index shares the second row,
            // wrapping on col = i % 5.
            int row = (i < 5) ? 0 : 1;
            int col = i % 5;
            int x = startX + col * spacing;
            int y = row == 0 ? rowY1 : rowY2;

            ReactionType reaction = reactions.get(i);
            // The texture path and lang key both come from the lowercased enum name. NEUTRAL gives
            // textures/gui/reaction/neutral.png and puns.reaction.neutral.
            ResourceLocation tex = Puns.identifier("textures/gui/reaction/" + reaction.name().toLowerCase() + ".png");
            String langKey = "puns.reaction." + reaction.name().toLowerCase();

            this.addRenderableWidget(new ReactionButton(this, x, y, tex, langKey, reaction));
        }

        // This matches the panel position that renderFadingBackground computes: centred and raised
        // 10 px.
        int guiX = (this.width - texWidth) / 2;
        int guiY = (this.height - texHeight) / 2 - 10;

        // The wheel button sits 2 px right of the panel and 30 px above its bottom edge.
        int buttonX = guiX + texWidth + 2;
        int buttonY = guiY + texHeight - 30;
        float buttonScale = 1.5F;
        wheelButton = this.addRenderableWidget(new WheelOpenButton(this, buttonX, buttonY, buttonScale));
    }

    @Override
    public void resize(Minecraft mc, int width, int height) {
        // The wheel's motion is captured first because init rebuilds the widgets.
        boolean wasActive = wheel.isActive();
        float currentAngle = wheel.wheelAngle;
        float currentVel = wheel.angularVelocity;
        boolean exceeded = wheel.hasExceededThreshold;

        super.resize(mc, width, height);
        // Widgets are cleared before init, otherwise every resize would add a second set of
        // buttons.
        this.clearWidgets();
        this.init();

        // The saved angle, velocity and threshold flag are written after setWheelActive, so they
        // are the values that remain for an active wheel.
        setWheelActive(wasActive);
        if (wasActive) {
            wheel.wheelAngle = currentAngle;
            wheel.angularVelocity = currentVel;
            wheel.hasExceededThreshold = exceeded;
        }
    }

    @Override
    public void startAnimation(ReactionButton pressed) {
        // Only the first press counts; a press during the animation is ignored.
        if (animating) return;
        animating = true;
        shaking = true;
        // Both stamps hold the same moment. shakeStart drives the shake in render, and
        // reactionTime drives the two-second close.
        shakeStart = System.currentTimeMillis();
        reactionTime = System.currentTimeMillis();

        // Each ReactionButton learns whether it was the pressed one and receives the pressed
        // button's position and the screen size.
        for (var widget : renderables)
            if (widget instanceof ReactionButton rb)
                rb.beginAnimation(rb == pressed, pressed.getX(), pressed.getY(), width, height);

        // Disable wheel button during animations
        if (wheelButton != null) wheelButton.active = false;

        ReactionType reaction = pressed.getReaction();
        // The vote is recorded before the refetch so the fetched rating can include it.
        stats.addReaction(pun, reaction);
        stats.asyncFetchStats(pun);

        // Calculate spawn position for floating text
        int startX, startY;
        // When the wheel is open, the score text starts 10 px below screen centre instead of at
        // the pressed button's centre.
        if (wheel.isActive()) {
            startX = this.width / 2;
            startY = this.height / 2 + 10;
        } else {
            startX = pressed.getX() + pressed.getWidth() / 2;
            startY = pressed.getY() + pressed.getHeight() / 2;
        }

        floatingTexts.add(new FloatingPointText(startX, startY, reaction));
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // Escape counts as a NEUTRAL reaction, unless a reaction was already given, and closes
        // the screen, but once the wheel has passed its threshold it falls through to the default
        // handling instead.
        if (keyEvent.key() == InputConstants.KEY_ESCAPE && !wheel.hasExceededThreshold()) {
            if (!animating) this.stats.addReaction(pun, ReactionType.NEUTRAL);
            onClose();
            return true;
        }
        return super.keyPressed(keyEvent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if (alpha <= 0) return;
        // This outer push is popped only at the end of render, so the shake translation applies to
        // everything drawn in between.
        graphics.pose().pushMatrix();

        if (this.title != null && !this.title.equals(Component.empty())) {
            graphics.drawCenteredString(this.font, this.title, this.width / 2, 24, 0xFFFFFF);
        }

        // Apply global screen shake
        if (shaking) {
            float t = (System.currentTimeMillis() - shakeStart) / 1000.0f;
            if (t > shakeDuration) {
                shaking = false;
            } else {
                float progress = t / shakeDuration;
                // The back-style ease gives eased = 2.70158p³ − 1.70158p², which dips below zero
                // mid-shake. At p = 0.5, eased is about −0.088 and intensity about 3.26; at p = 1,
                // intensity is 0.
                float c1 = 1.70158f;
                float c3 = c1 + 1;
                float eased = c3 * progress * progress * progress - c1 * progress * progress;
                float intensity = 3.0f * (1.0f - eased); // Strong decaying shake
                // Each offset averages two sine or cosine terms, so it stays within ±intensity
                // pixels.
                float offsetX = intensity * (Mth.sin(t * 25) + Mth.sin(t * 40)) * 0.5f;
                float offsetY = intensity * (Mth.cos(t * 30) + Mth.cos(t * 45)) * 0.5f;
                graphics.pose().translate(offsetX, offsetY);
            }
        }

        renderFadingBackground(graphics, 1.0f);

        // Render pun question and answer text
        Component questionComp = Component.literal(pun.question()).withStyle(Style.EMPTY.withBold(true));
        Component answerComp = Component.literal(pun.answer()).withStyle(Style.EMPTY.withItalic(true));

        float questionScale = 1.4f;
        // The limit is 175 font units (270 × 0.65, truncated), measured before scaling, so
        // question lines reach about 245 px on screen.
        int questionMaxWidth = (int) (texWidth * 0.65f);

        List<FormattedCharSequence> questionLines = font.split(questionComp, questionMaxWidth);

        int lineHeight = font.lineHeight;

        // Two question lines at a 9 px line height give 2 × 9 × 1.4 + 2 = 27.2 px.
        float questionBlockHeight = questionLines.size() * lineHeight * questionScale + 2;
        float answerScale = 1.175f;
        List<FormattedCharSequence> answerLines = pun.answer().isEmpty() ? new ArrayList<>() : font.split(answerComp, questionMaxWidth);
        int answerLinesCount = answerLines.size();
        float answerBlockHeight = answerLinesCount * lineHeight * answerScale;

        // Define fixed bottom anchor for answer (original position) + margin to avoid congestion
        float margin = 4.5f;
        float fixedAnswerBottom = this.height / 2.0f - 17f;
        // An empty answer still reserves one line, so the question does not move down when there
        // is no answer. With a height of 300: the answer bottom is 133, the virtual top is
        // 122.425, and the question bottom is 117.925.
        float virtualAnswerHeight = (answerLinesCount == 0 ? 1 : answerLinesCount) * lineHeight * answerScale;
        float virtualAnswerTop = fixedAnswerBottom - virtualAnswerHeight;

        // Question is anchored to the fixed answer position with a safety margin
        float questionBottom = virtualAnswerTop - margin;
        float questionTopEffective = questionBottom - questionBlockHeight;

        // The start is divided by the scale because the lines are drawn inside a scaled pose. A
        // top of 90.725 becomes 64.
        int questionStartYPre = (int) (questionTopEffective / questionScale);
        // width / 2 is integer division before the float division. A width of 400 gives 142.
        int questionCenterXPre = (int) (this.width / 2 / questionScale);

        // Pre-calculate max question width for rating offset
        int maxQuestionWidth = 0;
        for (FormattedCharSequence line : questionLines) {
            maxQuestionWidth = Math.max(maxQuestionWidth, font.width(line));
        }

        // Render question text
        graphics.pose().pushMatrix();
        graphics.pose().scale(questionScale, questionScale);

        for (int i = 0; i < questionLines.size(); i++) {
            FormattedCharSequence line = questionLines.get(i);
            int lineWidth = font.width(line);
            graphics.drawString(font, line, questionCenterXPre - lineWidth / 2, questionStartYPre + (i * lineHeight), Puns.rgbaToInt(1, 1, 1, 1), false);
        }
        graphics.pose().popMatrix();

        // The bottom defaults to the question's bottom and is replaced by the answer's bottom when
        // there is an answer.
        float actualBottom = questionTopEffective + questionBlockHeight;

        // Render answer text if available
        float answerTopEffective = 0F;
        if (!pun.answer().isEmpty()) {
            answerTopEffective = fixedAnswerBottom - answerBlockHeight;
            int answerStartYPre = (int) (answerTopEffective / answerScale);
            int answerCenterXPre = (int) (this.width / 2 / answerScale);

            graphics.pose().pushMatrix();
            graphics.pose().scale(answerScale, answerScale);

            for (int i = 0; i < answerLines.size(); i++) {
                FormattedCharSequence line = answerLines.get(i);
                int lineWidth = font.width(line);
                graphics.drawString(font, line, answerCenterXPre - lineWidth / 2, answerStartYPre + (i * lineHeight), Puns.rgbaToInt(0.8f, 0.8f, 0.8f, 1), false);
            }
            graphics.pose().popMatrix();

            actualBottom = answerTopEffective + answerBlockHeight;
        }

        // Final safety check to avoid colliding with the reaction buttons row
        float buttonsY = this.height / 2 + 20;
        float safetyMargin = 10.0f;
        float maxBottom = buttonsY - safetyMargin;

        if (actualBottom > maxBottom) {
            float excess = actualBottom - maxBottom;
            // The question has already been drawn at this point, so the lifted top reaches only
            // drawApprovalRating.
            questionTopEffective -= excess;
            questionStartYPre = (int) (questionTopEffective / questionScale);
        }

        // Render buttons and approval rating sign
        renderButtons(graphics, mouseX, mouseY, partialTicks);

        // Tooltips are reassigned every frame: hidden while the wheel is open, restored
        // afterwards.
        for (var r : renderables) {
            if (r instanceof ReactionButton rb) {
                rb.setTooltip(wheel.isActive() ? null : rb.toolTip);
            }
        }

        // A new stratum separates the earlier content, which is blurred behind the wheel button,
        // rating and wheel when the wheel is open.
        graphics.nextStratum();

        if (wheel.isActive()) graphics.blurBeforeThisStratum();
        renderWheelButton(graphics, mouseX, mouseY, partialTicks);

        drawApprovalRating(graphics, alpha, questionTopEffective, questionBlockHeight, answerTopEffective, answerBlockHeight, questionCenterXPre, maxQuestionWidth, questionScale);

        // Render wheel of fortune if active
        if (wheel.isActive()) {
            // Wheel physics advance once per rendered frame, using partialTicks.
            wheel.tick(partialTicks);// Calculate wheel physics
            wheel.render(graphics, mouseX, mouseY, partialTicks); // Render the wheel
        }

        // Render and update floating score texts
        floatingTexts.removeIf(FloatingPointText::isExpired);
        for (FloatingPointText ft : floatingTexts) ft.render(graphics, font);

        graphics.pose().popMatrix();

        // Two seconds after the reaction, trigger screen fade out
        if (animating && !fadingOut && reactionTime > 0 && System.currentTimeMillis() - reactionTime >= 2000)
        {
            fadingOut = true;
            fadeStart = System.currentTimeMillis();
        }

        // Fade out
        if (fadingOut) goToWindow();
    }

    @Override
    public void renderFadingBackground(GuiGraphics graphics, float alpha) {
        graphics.pose().pushMatrix();
        int x = (this.width - texWidth) / 2;
        int y = (this.height - texHeight) / 2 - 10;
        // The whole texture is drawn opaque at the panel position, untinted.
        graphics.blit(RenderPipelines.GUI_TEXTURED, guiTex, x, y, 0, 0, texWidth, texHeight, texWidth, texHeight, Puns.rgbaToInt(1, 1, 1, 1));
        graphics.pose().popMatrix();
    }

    @Override
    public void goToWindow() { Minecraft.getInstance().setScreen(null); }

    @Override
    public void drawApprovalRating(GuiGraphics graphics, float alpha, float questionTopEffective, float questionBlockHeight, float answerTopEffective, float answerBlockHeight, int questionCenterXPre, int maxQuestionWidth, float questionScale) {
        // Without a stats handler, no rating is drawn.
        if (stats == null) return;
        int rating = stats.getApprovalRating(pun);
        // The rating is an int, so "... nice" appears only at exactly 69. From 75 up the face is
        // ":)", at 25 or below it is ":(", and otherwise it is empty.
        String emoticon = rating >= 69 && rating < 70 ? "... nice" : rating >= 75 ? ":)" : rating <= 25 ? ":(" : "";

        // Check if the pun has no ratings at all
        boolean noRatings = stats.getPositivePoints(pun) == 0 && stats.getNegativePoints(pun) == 0;

        Component noRating = Component.translatable("puns.screen.no_rating");
        Component ratingComp = noRatings ?
                noRating : // Special "No Rating!" message
                Component.translatable("puns.screen.approval", rating + "%", emoticon); // Regular approval rating

        // Calculate rendering position of rating text
        int questionLeftXScreen, questionTopYScreen;

        if (wheel.isActive()) {
            // Position attached to the wheel crosshair
            int centerX = (int)(this.width / 2.0 + wheel.xOffset);
            int centerY = (int)(this.height / 2.0 + wheel.yOffset);
            // With the wheel open, the rating anchors 77 px left of and 72 px above the wheel's
            // offset centre.
            questionLeftXScreen = centerX - 63 - 14;
            questionTopYScreen = centerY - 84 + 12;
        } else {
            // Standard position next to question text
            questionLeftXScreen = (int) ((questionCenterXPre - maxQuestionWidth / 2) * questionScale);
            questionTopYScreen = (int) questionTopEffective;
        }

        // Split rating text by exclamation marks for multi-line rendering
        String raw = ratingComp.getString();
        List<String> lines = new ArrayList<>();
        if (raw.contains("!")) {
            // The limit -1 keeps a trailing empty piece, so a final "!" is re-added. "No Rating!"
            // becomes one line, "No Rating!", while "Wow! Great" becomes "Wow!" and "Great".
            String[] parts = raw.split("\\!", -1);
            for (int i = 0; i < parts.length; i++) {
                String line = parts[i].trim();
                if (!line.isEmpty()) {
                    if (i < parts.length - 1) line = line + "!";
                    lines.add(line);
                }
            }
        } else lines.add(raw);

        int ratingBlockHeight = lines.size() * font.lineHeight;

        int anchorX = questionLeftXScreen - 5;
        int maxLineWidth = 0;
        for (String line : lines) maxLineWidth = Math.max(maxLineWidth, font.width(line));

        int leftEdge = anchorX - maxLineWidth / 2;
        int rightEdge = anchorX + maxLineWidth / 2;

        // The anchor is pushed back on screen with a 2 px gap. An anchor of 20 with a 60 px line
        // has a left edge of −10, so it moves to 32.
        if (leftEdge < 0) anchorX += (-leftEdge) + 2;
        else if (rightEdge > this.width) anchorX -= (rightEdge - this.width) + 2;

        graphics.pose().pushMatrix();
        graphics.pose().translate(anchorX, questionTopYScreen - 2f);
        // The rating is drawn tilted 20 degrees counter-clockwise about its anchor.
        graphics.pose().rotate((float) Math.toRadians(-20));

        // Maintain consistent visual size regardless of text length
        float ratingScale = 1.8f - Mth.abs(Mth.sin((Util.getMillis() % 1000L) / 1000.0f * (float)(Math.PI * 2)) * 0.1F);
        // Every rating text is normalised by the no-rating message's width, not its own. A 60 px
        // message gives 1.8 × 100 / 92 ≈ 1.96.
        ratingScale = ratingScale * 100 / (font.width(noRating) + 32);
        graphics.pose().scale(ratingScale, ratingScale);

        // Drawing starts one block height above the origin, so the lines end at the anchor point.
        int y = -ratingBlockHeight;
        int color = Puns.rgbaToInt(1.0f, 1.0f, 0.0f, alpha); // Yellow rating text
        for (String line : lines) {
            graphics.drawCenteredString(font, Component.literal(line), 0, y, color);
            y += font.lineHeight;
        }
        graphics.pose().popMatrix();
    }
}
