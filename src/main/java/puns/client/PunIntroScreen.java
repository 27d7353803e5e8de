package puns.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import puns.Puns;
import puns.config.Config;
import puns.data.PunDataLoader;
import puns.data.ReactionType;
import puns.network.IPunStats;

/**
 * A screen that displays a pun question and answer, and allows the player to react to the pun,
 * either with one of the reaction buttons or by spinning a wheel of fortune.
 * After reacting, the buttons fly offscreen in a fun animation and the screen fades out.
 * If no pun is available, a fallback entry is displayed in place of a pun.
 */
public class PunIntroScreen extends Screen
{
    public static final ResourceLocation BACKGROUND_LOCATION = Puns.resourceLocation("textures/block/dirt.png");
    public static final ResourceLocation BLANK = Puns.identifier("textures/gui/blank.png");
    public ResourceLocation WHEEL_BUTTON_TEX = Puns.identifier("textures/gui/wheel_button.png");
    public ResourceLocation WHEEL_BUTTON_OFF_TEX = Puns.identifier("textures/gui/wheel_button_off.png");
    public ResourceLocation WHEEL_BUTTON_HOVER_TEX = Puns.identifier("textures/gui/wheel_button_hover.png");

    // Refresh stats every 200 ticks while the screen is open
    public static final int STATS_REFRESH_INTERVAL_TICKS = 200;
    public int ticksSinceLastStatsRefresh = 0;
    public static final String SCREEN_NAME = "puns.screen.pun";
    public final Screen parent;
    public final Component title;
    public PunDataLoader.PunEntry pun;
    public IPunStats stats;
    public final List<FloatingPointText> floatingTexts = new ArrayList<>();

    /**
     * The index in this list is the slice on the wheel. The icon ring in WheelOfFortune.render and
     * the slice lookup in triggerWheelReaction both read it by position, and both assume ten
     * entries of 36 degrees. Reordering it changes which reaction a stop lands on, and the ring
     * loops are hard-coded to ten. The reaction buttons use a shuffled copy, so their on-screen
     * order does not depend on this one.
     */
    public static final List<ReactionType> ORDERED_REACTIONS_FOR_WHEEL = Arrays.asList(
        ReactionType.ANGRY,      // 0◦
        ReactionType.ROLLING,    // 36◦
        ReactionType.EXPRESSIONLESS, // 72◦
        ReactionType.NEUTRAL,       // 108◦
        ReactionType.COOL,          // 144◦
        ReactionType.ZANY,          // 180◦
        ReactionType.SMILING,       // 216◦
        ReactionType.GRIMACE,       // 252◦
        ReactionType.CRINGE,        // 288◦
        ReactionType.CROSSED        // 324◦
    );

    public boolean animating = false;
    public boolean fadingOut = false;
    public long fadeStart;
    public long reactionTime = -1L;
    public boolean shaking = false;
    public long shakeStart;
    public float shakeDuration = 2.0f;

    public float alpha = 1.0f;

    public WheelOfFortune wheel;
    public WheelOpenButton wheelButton;

    public PunIntroScreen(Screen parent)
    {
        this(parent, Component.empty());
    }

    /**
     * Picks a random pun, or the fallback entry with id -1, marks the pun screen as shown, and
     * starts a stats fetch for it.
     */
    public PunIntroScreen(Screen parent, Component title)
    {
        super(Component.translatable(SCREEN_NAME));
        this.title = title;
        this.parent = parent;
        // choose a pun
        PunDataLoader.PunEntry pun = PunDataLoader.getRandomPun(RandomSource.create());
        // add a default pun entry for when no puns are available
        if (pun == null)
            pun = new PunDataLoader.PunEntry(-1, "The pun was intended", "Though it was never received");
        this.pun = pun;
        ClientEventHandler.HAS_SHOWN_PUN_SCREEN = true;
        stats = Puns.SERVER_PUN_STATS_HANDLER;

        Puns.debugMessage("Opening PunIntroScreen for pun: " + pun + ", refreshing stats cache");
        stats.asyncFetchStats(this.pun);

        wheel = new WheelOfFortune(this, 0, 10);
        ticksSinceLastStatsRefresh = 0;

        Puns.debugMessage("Using stats handler: " + Puns.SERVER_PUN_STATS_HANDLER.getClass().getSimpleName());
    }

    public Screen getParent()
    {
        return parent;
    }

    // Minecraft screen resized (e.g. on window resize, gui scale change, etc.)
    // If the wheel is active, restore its state after re-init. Otherwise just proceed as vanilla.
    @Override
    public void resize(Minecraft mc, int width, int height)
    {
        // The wheel state is read before init because init rebuilds the widgets and setWheelActive
        // resets the wheel.
        boolean wasActive = wheel.isActive();
        // backup wheel state
        float currentAngle = wheel.wheelAngle;
        float currentVel = wheel.angularVelocity;
        boolean exceeded = wheel.hasExceededThreshold;

        super.resize(mc, width, height);
        // init creates new, reshuffled reaction buttons and a new, enabled wheel button, so a
        // resize also drops any running button flight.
        clearWidgets();
        init();

        // re-apply the wheel's active state, which resets the wheel
        setWheelActive(wasActive);
        // setWheelActive(true) zeroes the angle and velocity, so the saved values are written back
        // after it.
        if (wasActive)
        {
            // and restore their saved state explicitly
            wheel.wheelAngle = currentAngle;
            wheel.angularVelocity = currentVel;
            wheel.hasExceededThreshold = exceeded;
        }
    }

    public void setWheelActive(boolean active)
    {
        wheel.setActive(active);
    }

    /**
     * Escape never closes this screen. keyPressed uses it only to close a wheel that has not been
     * spun.
     */
    public boolean shouldCloseOnEsc()
    {
        return false;
    }

    public boolean canReloadPuns()
    {
        return true;
    }

    // reopen the screen with a new pun when the refresh key is pressed
    @Override
    public boolean keyPressed(KeyEvent event)
    {
        // The refresh key is ignored while the wheel is open.
        if (!wheel.isActive() && event.key() == ClientEventHandler.REFRESH_PUN_SCREEN.getKey().getValue() && canReloadPuns())
            Minecraft.getInstance().setScreen(new PunIntroScreen(this.parent));

        // ESC closes the wheel unless it has already been spun
        if (wheel.isActive() && event.key() == InputConstants.KEY_ESCAPE && !wheel.hasExceededThreshold())
        {
            setWheelActive(false);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void tick()
    {
        super.tick();

        if (pun != null)
        {
            // At Minecraft's 20 ticks per second, 200 ticks is 10 seconds between fetches.
            ticksSinceLastStatsRefresh++;
            if (ticksSinceLastStatsRefresh >= STATS_REFRESH_INTERVAL_TICKS)
            {
                ticksSinceLastStatsRefresh = 0;
                stats.asyncFetchStats(pun);
                Puns.debugMessage("Auto-refreshed stats for pun: " + pun.id());
            }
        }
    }

    protected void init()
    {
        int spacing = 30;
        int totalWidth = 5 * spacing;
        // Ten 24-px buttons sit five per row, 30 px apart, and startX centres a 150-px span. At
        // width 400 the first column is at x 125, and the second row sits 30 px below the first.
        int startX = this.width / 2 - totalWidth / 2;
        int rowY1 = this.height / 2 + 20;
        int rowY2 = rowY1 + 30;

        List<ReactionType> reactions = new ArrayList<>(ORDERED_REACTIONS_FOR_WHEEL);
        // Shuffling only changes where each button appears. getButtonForReaction looks buttons up
        // by reaction, so the wheel still finds the right one.
        Collections.shuffle(reactions);

        for (int i = 0; i < reactions.size(); i++)
        {
            int row = i < 5 ? 0 : 1;
            int col = i % 5;
            int x = startX + col * spacing;
            int y = row == 0 ? rowY1 : rowY2;

            ReactionType reaction = reactions.get(i);
            // texture and lang key use the lowercased reaction name
            ResourceLocation tex = Puns.identifier("textures/gui/reaction/" + reaction.name().toLowerCase() + ".png");
            String langKey = "puns.reaction." + reaction.name().toLowerCase();
            addRenderableWidget(new ReactionButton(this, x, y, tex, langKey, reaction));
        }

        // add wheel button in the lower right
        int guiX = (this.width - 270) / 2; // left edge x
        // The wheel button is anchored to a 270 x 190 box centred on screen and lifted 10 px. It
        // sits 2 px right of the box's right edge, with its top 20 px above the box bottom; at
        // scale 1.5 it is 30 px square.
        int guiY = (this.height - 190) / 2 - 10; // top edge y

        int buttonX = guiX + 270 + 2;
        int buttonY = guiY + 190 - 20;
        float buttonScale = 1.5f;
        wheelButton = addRenderableWidget(new WheelOpenButton(this, buttonX, buttonY, buttonScale));
    }

    public void startAnimation(ReactionButton pressed)
    {
        // A button press and a wheel stop can both call this; only the first counts for stats and
        // animation. In this class animating is only ever set to true.
        if (animating)
            return;
        animating = true;
        shaking = true;
        shakeStart = System.currentTimeMillis();
        this.reactionTime = System.currentTimeMillis();

        // Every reaction button gets the pressed button's position so the others can fly away from
        // it.
        for (Renderable widget : this.renderables)
        {
            if (widget instanceof ReactionButton rb)
            {
                rb.beginAnimation(rb == pressed, pressed.getX(), pressed.getY(), this.width, this.height);
            }
        }

        // disable the wheel button to avoid weirdness
        if (wheelButton != null)
            wheelButton.active = false;

        ReactionType reaction = pressed.getReaction();
        stats.addReaction(pun, reaction);
        stats.asyncFetchStats(pun);

        // Spawn floating text at the center of the pressed button
        // If the wheel is active, spawn it at the center (below the wheel)
        int startX;
        int startY;
        // A wheel reaction has no click location, so the floating text goes just below the screen
        // centre.
        if (wheel.isActive())
        {
            startX = this.width / 2;
            startY = this.height / 2 + 10;
        }
        else
        {
            startX = pressed.getX() + pressed.getWidth() / 2;
            startY = pressed.getY() + pressed.getHeight() / 2;
        }

        floatingTexts.add(new FloatingPointText(startX, startY, reaction));
    }

    /**
     * This returns the first reaction button of the given type, or null if init has not added one.
     */
    public ReactionButton getButtonForReaction(ReactionType type)
    {
        for (Renderable widget : this.renderables)
            if (widget instanceof ReactionButton rb && rb.getReaction() == type)
                return rb;
        return null;
    }

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        // Do nothing to avoid the blur effect
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks)
    {
        if (alpha <= 0.0f) return;
        if (title.getString().toLowerCase(Locale.ROOT).contains("world"))
            graphics.drawCenteredString(font, title, this.width / 2, 20, 0xFFFFFF);

        // fade out when the reaction screen is done
        if (fadingOut)
        {
            float t = (System.currentTimeMillis() - fadeStart) / 1000f;
            float duration = 3.0f;
            float progress = Mth.clamp(t / duration, 0f, 1f);
            // This is a cubic ease-in over 3 s. At 1.5 s alpha is 1 - 0.5^3 = 0.875 and at 2 s
            // about 0.70, so most of the fade happens in the last second.
            float eased = progress * progress * progress;
            this.alpha = 1.0f - eased;
        }

        // This matrix is popped after the floating texts, so the shake offset moves everything in
        // between, including the wheel.
        graphics.pose().pushMatrix();

        if (shaking)
        {
            float t = (System.currentTimeMillis() - shakeStart) / 1000f;
            if (t > shakeDuration)
            {
                shaking = false;
            }
            else
            {
                float progress = t / shakeDuration;
                float c1 = 1.70158f;
                float c3 = c1 + 1f;
                float eased = c3 * progress * progress * progress - c1 * progress * progress;
                // This is ease-in-back with the usual 1.70158 constant. eased dips to about -0.1
                // near 0.42 of the way through before rising to 1. The intensity starts at 3 px,
                // peaks near 3.3 px and reaches 0 at shakeDuration.
                float intensity = 3f * (1f - eased);

                // Each axis averages two waves of different frequency, so the offset stays within
                // ±intensity pixels.
                float offsetX = intensity * (Mth.sin(t * 25f) + Mth.sin(t * 40f)) * 0.5f;
                float offsetY = intensity * (Mth.cos(t * 30f) + Mth.cos(t * 45f)) * 0.5f;

                graphics.pose().translate(offsetX, offsetY);
            }
        }

        renderFadingBackground(graphics, alpha);
        Component questionComp = Component.literal(pun.question()).withStyle(Style.EMPTY.withBold(true));
        Component answerComp = Component.literal(pun.answer()).withStyle(Style.EMPTY.withItalic(true));

        // configuration: these define the layout box
        float questionScale = 1.5f;
        // Use a safe maximum width to prevent off-segment text
        int questionMaxWidth = (int)(this.width / questionScale) - 50;

        // The question wraps at (width / 1.5) - 50 in scaled units. At width 400 that is 216, or
        // 324 screen pixels after the 1.5x scale.
        List<FormattedCharSequence> questionLines = this.font.split(questionComp, questionMaxWidth);
        int lineHeight = this.font.lineHeight;
        float questionBlockHeight = questionLines.size() * lineHeight * questionScale + 2;

        // calculate Answer position first, as it is locked to the bottom/center
        float answerScale = 1.25f;
        // An empty answer yields no lines. Then no answer is drawn and answerTopEffective stays 0.
        List<FormattedCharSequence> answerLines = pun.answer().isEmpty() ? new ArrayList<>()
            : this.font.split(answerComp, (int)(this.width / answerScale) - 40);

        int answerLinesCount = answerLines.size();
        float answerBlockHeight = answerLinesCount * lineHeight * answerScale;

        // fixed baseline: Answer bottom sits just above the screen center
        float margin = 4.5f;
        float fixedAnswerBottom = this.height / 2f - 0.75f;

        // anchor for Answer
        float virtualAnswerHeight = (answerLinesCount == 0 ? 1 : answerLinesCount) * lineHeight * answerScale;
        // An empty answer still reserves one line, so the question sits at the same height whether
        // or not there is an answer.
        float virtualAnswerTop = fixedAnswerBottom - virtualAnswerHeight;

        // calculate Question position above Answer
        float questionBottom = virtualAnswerTop - margin;
        // At height 240 with a 9-pixel font, a two-line question is 2 * 9 * 1.5 + 2 = 29 px tall.
        // A one-line answer is 11.25 px with its bottom at 119.25, so its top is 108. The question
        // bottom is then 103.5 and its top 74.5, drawn at y (int)(74.5 / 1.5) = 49 in scaled
        // space.
        float questionTopEffective = questionBottom - questionBlockHeight;

        // calculate final start coordinates for render
        int questionStartYPre = (int)(questionTopEffective / questionScale);
        // Positions are divided by the scale because the lines are drawn inside a scaled pose.
        int questionCenterXPre = (int)(this.width / 2 / questionScale);

        // track the bottom of content for the safety clamp below
        float actualBottom = questionTopEffective + questionBlockHeight;
        int maxQuestionWidth = 0;
        for (FormattedCharSequence line : questionLines)
        {
            maxQuestionWidth = Math.max(maxQuestionWidth, this.font.width(line));
        }

        // draw Question
        graphics.pose().pushMatrix();
        graphics.pose().scale(questionScale, questionScale);
        for (int i = 0; i < questionLines.size(); i++)
        {
            FormattedCharSequence line = questionLines.get(i);
            int lineWidth = this.font.width(line);
            graphics.drawString(font, line, questionCenterXPre - lineWidth / 2, questionStartYPre + i * lineHeight, Puns.rgbaToInt(1f, 1f, 1f, alpha), false);
        }
        graphics.pose().popMatrix();


        // draw Answer
        float answerTopEffective = 0;
        if (!pun.answer().isEmpty())
        {
            // use the pre-calculated answerBlockHeight and fixedAnswerBottom
            answerTopEffective = fixedAnswerBottom - answerBlockHeight;

            int answerStartYPre = (int)(answerTopEffective / answerScale);
            int answerCenterXPre = (int)(this.width / 2 / answerScale);
            graphics.pose().pushMatrix();
            graphics.pose().scale(answerScale, answerScale);
            for (int i = 0; i < answerLines.size(); i++)
            {
                FormattedCharSequence line = answerLines.get(i);
                int lineWidth = font.width(line);
                graphics.drawString(font, line, answerCenterXPre - lineWidth / 2, answerStartYPre + i * lineHeight, Puns.rgbaToInt(0.8f, 0.8f, 0.8f, alpha), false);
            }
            graphics.pose().popMatrix();
            actualBottom = answerTopEffective + answerBlockHeight;
        }

        // clamp: ensure we never go below the height of the buttons (this.height / 2 + 20) - margin
        // (buttonsY is the button y position in rendered coords). If we exceed it, shift Question up.
        float buttonsY = this.height / 2 + 20;
        float safetyMargin = 10f; // Keep 10px distance
        float maxBottom = buttonsY - safetyMargin;

        // The limit is 10 px above the first row of reaction buttons (height / 2 + 20). Only
        // questionTopEffective moves, and drawApprovalRating receives the shifted value while the
        // answer stays anchored.
        if (actualBottom > maxBottom)
        {
            float excess = actualBottom - maxBottom;
            // shift Question up only as much as needed (keeps same gaps)
            questionTopEffective -= excess;
            // recompute questionStartY after shifting
            questionStartYPre = (int)(questionTopEffective / questionScale);
            // we don't shift the Answer; we prefer to keep Answer locked and shift Question instead.
        }

        // This draws every widget except the wheel button, which must come after the stratum
        // break.
        renderButtons(graphics, mouseX, mouseY, partialTicks);

        // Set correct tooltip state: only if wheel not active
        for (Renderable r : this.renderables)
            if (r instanceof ReactionButton rb)
                rb.setTooltip(wheel.isActive() ? null : rb.toolTip);

        // Everything drawn before this break (background, text, reaction buttons) is what the blur
        // covers while the wheel is open. The wheel button, rating, wheel and floating texts come
        // after it.
        graphics.nextStratum();
        if (wheel.isActive())
            graphics.blurBeforeThisStratum();
        renderWheelButton(graphics, mouseX, mouseY, partialTicks);

        drawApprovalRating(graphics, alpha, questionTopEffective, questionBlockHeight, answerTopEffective, answerBlockHeight, questionCenterXPre, maxQuestionWidth, questionScale);

        // wheel of fortune rendering, on top of the blurred stratum
        if (wheel.isActive())
        {
            wheel.tick(partialTicks); // update physics
            wheel.render(graphics, mouseX, mouseY, partialTicks);
        }
        // A text sets mayExpire inside its own render, so it is removed here on the following
        // frame.
        floatingTexts.removeIf(FloatingPointText::isExpired);
        for (FloatingPointText ft : floatingTexts)
            ft.render(graphics, font);
        graphics.pose().popMatrix(); // shaking

        // The screen fade begins 200 ms after a reaction. reactionTime stays -1 until
        // startAnimation sets it.
        if (animating && !fadingOut && reactionTime > 0 && System.currentTimeMillis() - reactionTime >= 200)
        {
            fadingOut = true;
            fadeStart = System.currentTimeMillis();
        }

        // alpha reaches 0 in the same frame as the fade step above, so goToWindow runs here before
        // the early return at the top of render can skip later frames.
        if (fadingOut && alpha <= 0.0f)
        {
            goToWindow();
        }
    }

    public void goToWindow()
    {
        // Dismisses the pun screen and goes to either a new pun screen or the parent screen
        Minecraft.getInstance().setScreen(
            Config.COMMON.onlyPuns.get()
                ? new PunIntroScreen(parent) // only puns: show another pun
                : parent); // proceed to the parent screen
    }

    /**
     * This draws the approval rating as a tilted, pulsing stamp beside the question, or beside the
     * wheel while it is open. It does nothing without a stats handler.
     */
    public void drawApprovalRating(GuiGraphics graphics, float alpha, float questionTopEffective, float questionBlockHeight, float answerTopEffective, float answerBlockHeight, int questionCenterXPre, int maxQuestionWidth, float questionScale)
    {
        // apply approval rating to the screen
        if (stats == null)
            return;

        int rating = stats.getApprovalRating(pun);
        // Ratings of 75 and up get ":)", 25 and below get ":(", the band from 69 up to 70 gets its
        // own suffix, and the rest get none.
        String emoticon = (rating >= 69 && rating < 70) ? "... nice"
            : (rating >= 75) ? ":)"
            : (rating <= 25) ? ":("
                : "";
        // With no points either way, the no_rating text replaces the rating whatever
        // getApprovalRating returns.
        boolean noRatings = stats.getPositivePoints(pun) == 0 && stats.getNegativePoints(pun) == 0;
        Component noRating = Component.translatable("puns.screen.no_rating");
        Component ratingComp = noRatings
            ? noRating
            : Component.translatable("puns.screen.approval", rating + "%", emoticon);

        int questionLeftXScreen;
        int questionTopYScreen;

        if (wheel.isActive())
        {
            // With the wheel active, anchor the rating to the upper left of the wheel
            int centerX = (int)(this.width / 2.0 + wheel.xOffset);
            int centerY = (int)(this.height / 2.0 + wheel.yOffset);

            // With the wheel open, the stamp's anchor sits 77 px left of and 72 px above the wheel
            // centre.
            questionLeftXScreen = centerX - 63 - 14; // add a bit of space from the left point of the stamp
            questionTopYScreen  = (centerY - 84) + 12;
        }
        else
        {
            // otherwise anchor it to the left edge of the question
            questionLeftXScreen = (int)((questionCenterXPre - maxQuestionWidth / 2) * questionScale);
            questionTopYScreen = (int)questionTopEffective;
        }

        // split the text into lines, breaking after each exclamation mark
        String raw = ratingComp.getString();
        List<String> lines = new ArrayList<>();
        if (raw.contains("!"))
        {
            // Each exclamation gets its own line, so "Wow! Nice" becomes "Wow!" and "Nice". Empty
            // pieces are dropped; the limit -1 keeps a trailing empty piece, so the last line keeps
            // its "!".
            String[] parts = raw.split("\\!", -1);
            for (int i = 0; i < parts.length; i++)
            {
                String line = parts[i].trim();
                if (!line.isEmpty())
                {
                    if (i < parts.length - 1)
                        line += "!";
                    lines.add(line);
                }
            }
        }
        else
            lines.add(raw);

        int ratingBlockHeight = lines.size() * this.font.lineHeight;
        // find how wide it is
        int maxLineWidth = 0;
        for (String line : lines)
        {
            maxLineWidth = Math.max(maxLineWidth, font.width(line));
        }

        // since the pun box was anchored, we can also anchor the rating box,
        // so it "pops" from the left side of the question
        int anchorX = questionLeftXScreen - 5;

        // However, if the text is too wide, we need to adjust the anchor point to keep it on screen
        int leftEdge = anchorX - maxLineWidth / 2;
        int rightEdge = anchorX + maxLineWidth / 2;
        // The anchor is the text centre, so half the widest line is checked against each screen
        // edge, with a 2 px margin when moved. These widths are measured before the scale and tilt
        // below.
        if (leftEdge < 0)
            anchorX += (-leftEdge) + 2;
        else if (rightEdge > this.width)
            anchorX -= (rightEdge - this.width) + 2;

        // rotate slightly counter-clockwise
        graphics.pose().pushMatrix();
        graphics.pose().translate(anchorX, questionTopYScreen - 2);
        graphics.pose().rotate((float) Math.toRadians(-20));
        // choose a scale that fits the box
        float fitScale = 1.80f - Mth.abs(Mth.sin((Util.getMillis() % 1000L) / 1000F * 6.2831855F) * 0.1F); // bias the scale to pulsate
        // The scale is divided by the width of the no_rating text plus 32, so the stamp size
        // follows that text rather than the line shown. If it is 68 px wide the factor is 1 and
        // the scale pulses between 1.7 and 1.8. The absolute sine repeats every 0.5 s, so it
        // pulses twice a second.
        fitScale = fitScale * 100f / (font.width(noRating) + 32);
        graphics.pose().scale(fitScale, fitScale);

        // draw
        int color = Puns.rgbaToInt(1f, 1f, 0f, alpha); // yellow
        // Lines stack upward from the anchor, so the block ends at y 0 in the rotated, scaled
        // frame.
        int y = -ratingBlockHeight;
        for (String line : lines)
        {
            graphics.drawCenteredString(font, Component.literal(line),0, y, color);
            y += this.font.lineHeight;
        }

        graphics.pose().popMatrix();
    }

    public void renderButtons(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        for(Iterator<Renderable> renderables = this.renderables.iterator(); renderables.hasNext();)
        {
            Renderable renderable = renderables.next();
            if (!(renderable instanceof WheelOpenButton))
                renderable.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    public void renderWheelButton(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick)
    {
        for(Iterator<Renderable> renderables = this.renderables.iterator(); renderables.hasNext();)
        {
            Renderable renderable = renderables.next();
            if (renderable instanceof WheelOpenButton)
                renderable.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    public void renderFadingBackground(GuiGraphics graphics, float alpha)
    {
        alpha = Mth.clamp(alpha, 0f, 1f);
        graphics.pose().pushMatrix();
        // Dirt is tiled in 32 px steps at 25% brightness. With onlyPuns the next screen is another
        // pun screen rather than the parent.
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND_LOCATION, 0, 0, 0, 0, this.width, this.height, 32, 32,  Puns.rgbaToInt(0.25f, 0.25f, 0.25f, Config.COMMON.onlyPuns.get() ? 1 : alpha)); // stay opaque if onlyPuns
        graphics.pose().popMatrix();
    }

    /**
     * A reaction icon that grows on hover. After a reaction, the pressed one spins and shrinks in
     * place with a shockwave, and the others are flung away under gravity. Drawing uses px/py,
     * angle and scale instead of the widget's own rendering.
     */
    public static class ReactionButton extends ImageButton
    {
        public static final ResourceLocation SHOCKWAVE_TEX = Puns.identifier("textures/gui/reaction_press.png");
        public final PunIntroScreen parent;
        public final ReactionType reaction;
        public final Tooltip toolTip;
        public static final float FADE_DELAY = 0.5f; // fully opaque for 0.5s, then fade
        public boolean animating = false;
        public boolean isPressedButton = false;

        public float alpha = 1.0f;
        public float scale = 1.0f;
        public float targetScale = 1.0f;
        public long hoverStart;
        public boolean hovering = false;

        // position
        public float px, py;
        // velocity
        public float vx, vy;
        //spin degrees per second
        public float spin;
        // current angle degrees
        public float angle;

        public long animStart;
        public long lastUpdateTime;

        public boolean shockwaveActive = false;
        public long shockwaveStart;
        public float shockwaveScale = 0.0f;
        public float shockwaveAlpha = 1.0f;

        public ReactionButton(PunIntroScreen parent, int x, int y, ResourceLocation texture, String langKey, ReactionType reaction)
        {
            // Clicks are ignored while the wheel is open, so only the wheel can pick a reaction
            // then.
            super(x, y, 24, 24, new WidgetSprites(texture, texture), (b) ->
            {
                if (!parent.wheel.isActive())
                    parent.startAnimation((ReactionButton) b);
            }, Component.translatable(langKey));
            this.toolTip = Tooltip.create(Component.translatable(langKey));
            setTooltip(toolTip); // Can be nulled out if the wheel is active
            this.parent = parent;
            this.reaction = reaction;
            this.px = x;
            this.py = y;
        }

        public ReactionType getReaction()
        {
            return reaction;
        }

        public void beginAnimation(boolean pressed, int pressedX, int pressedY, int screenWidth, int screenHeight)
        {
            this.animating = true;
            this.isPressedButton = pressed;
            this.animStart = System.currentTimeMillis();
            this.lastUpdateTime = animStart;

            RandomSource r = RandomSource.create();

            if (pressed)
            {
                // just spin and shrink
                vy = 0;
                vx = 0;
                // The pressed icon spins at up to ±180 degrees per second; launched ones spin at
                // up to ±360.
                spin = (r.nextFloat() - 0.5f) * 360f;

                // also trigger shockwave
                shockwaveActive = true;
                shockwaveStart = System.currentTimeMillis();
                shockwaveScale = 0f;
                shockwaveAlpha = 1f;

            }
            else
            {
                // compute vector from the pressed button to this button
                float dx = this.getX() - pressedX;
                float dy = this.getY() - pressedY;
                float dist = (float)Math.sqrt(dx * dx + dy * dy);
                if (dist == 0) dist = 1;

                // directional jitter: rotate the vector slightly
                float angle = (float)Math.atan2(dy, dx);
                // This adds up to ±0.15 radians (about ±8.6 degrees) of jitter to the outward
                // direction.
                angle += (r.nextFloat() - 0.5f) * 0.3f;

                // normalized direction
                float nx = (float)Math.cos(angle);
                float ny = (float)Math.sin(angle);

                // add delay based on distance (longer = slightly later start)
                float delay = dist / 600f; // seconds
                // Buttons farther from the pressed one start later; one 60 px away waits 100 ms.
                this.animStart += (long)(delay * 1000f);

                // compute initial outward speed with a bit of randomness
                float baseForce = (r.nextFloat() * 10000 + 15000) / (dist + 30);
                // At 30 px the base speed is (15000 to 25000) / 60, 250 to about 417 px/s, then
                // ±50 px/s more.
                baseForce += r.nextFloat() * 100 - 50; // more or less

                // apply directed velocity
                vx = nx * baseForce;
                vy = ny * baseForce;

                // spin, faster than the pressed button
                spin = (r.nextFloat() - 0.5f) * 720f;
            }
            this.setTooltip(null);
        }

        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks)
        {
            // The widget position follows px/py first, so the hit box and hover test move with the
            // flying icon. The other branches read getX back, which truncates px/py to whole
            // pixels whenever they reset.
            this.setX((int)this.px);
            this.setY((int)this.py);

            long now = System.currentTimeMillis();

            // hover scale animation
            boolean currentlyHovering = this.isHoveredOrFocused();
            if (currentlyHovering != hovering)
            {
                hovering = currentlyHovering;
                hoverStart = now;
                targetScale = hovering ? 1.25f : 1.0f; // hover grows, unhover shrinks
            }

            float elapsed = (now - hoverStart) / 200f; // 200ms transition duration
            elapsed = Mth.clamp(elapsed, 0f, 1f);

            // smooth ease-out interpolation
            float easedScale = 1f - (float)Math.pow(1 - elapsed, 3);
            // Each frame lerps from the current scale toward targetScale by an eased factor that
            // reaches 1 after 200 ms. From then on the scale is exactly targetScale: 1.25 on
            // hover, 1.0 otherwise.
            this.scale = Mth.lerp(easedScale, this.scale, this.targetScale);

            // main flight / spin animation
            if (animating && now < animStart)
            {
                // delay wait: reset to current button pos
                px = getX();
                py = getY();
                angle = 0f;
                alpha = 1f;
            }
            else if (animating)
            {
                float dt = (now - lastUpdateTime) / 1000f;
                lastUpdateTime = now;

                // animation
                float t = (now - animStart) / 1000f;

                // alpha fade-out after delay
                if (t >= FADE_DELAY)
                {
                    float fadeT = t - FADE_DELAY;
                    float fadeDuration = 1.0f; // fade over 1s after delay
                    float progress = Mth.clamp(fadeT / fadeDuration, 0f, 1f);
                    // The icon is opaque for 0.5 s, then fades as 1 - p² over a second. At t = 1.0
                    // s alpha is 0.75, at 1.5 s it is 0.
                    float eased = 1 - progress * progress;
                    this.alpha = eased;
                }
                else
                    this.alpha = 1.0f;

                if (isPressedButton)
                {
                    // pressed button: spin in place
                    angle += spin * dt;

                    px = this.getX();
                    py = this.getY();

                    // ease-in-back shrink over 2 seconds
                    float progress = t / 2;
                    float c1 = 1.70158f;
                    float c3 = c1 + 1f;
                    float eased = c3 * progress * progress * progress - c1 * progress * progress;
                    // This is ease-in-back over 2 s: shrinkFactor starts at 1, rises slightly
                    // while eased dips below 0, and reaches 0 at t = 2. The three-per-second pulse
                    // is added to the previous frame's scale, and the clamp below keeps the result
                    // from going negative.
                    float shrinkFactor = (1f - eased);
                    // pulsate modifier
                    scale = (scale + 0.3f * (float)Math.sin(t * Math.PI * 2 * 3)) * shrinkFactor;
                }
                else
                {
                    // launched buttons: decay horizontal velocity and accelerate downwards with gravity
                    vx *= Math.pow(0.9, dt);
                    // Horizontal speed loses 10% per second (0.9^dt) while 980 px/s² pulls the
                    // icon down. Positions are in screen pixels.
                    float gravity = 980f; // px/s^2
                    vy += gravity * dt;

                    // update position
                    px += vx * dt;
                    py += vy * dt;

                    // update rotation
                    angle += spin * dt;
                }
            }
            else
            {
                // idle (not animating): keep in place
                px = this.getX();
                py = this.getY();
                angle = 0f;
                alpha = 1f;
            }

            // clamp alpha/scale
            alpha = Mth.clamp(alpha, 0f, 1f);
            scale = Math.max(scale, 0f);

            // shockwave (renders behind the icon)
            if (shockwaveActive)
            {
                float elapsedSW = (now - shockwaveStart) / 1000f;
                // The shockwave grows at 50x per second, so it reaches 20x at 0.4 s. It then fades
                // linearly over the next 30x (0.6 s) and ends at 1.0 s.
                shockwaveScale = (600f * elapsedSW / 12f);
                shockwaveAlpha = 1.0f;

                // fade out once the shockwave grows beyond 20x
                if (shockwaveScale > 20.0f)
                {
                    float excess = shockwaveScale - 20.0f;
                    shockwaveAlpha = Math.max(0f, 1f - excess / 30.0f);
                }

                if (shockwaveAlpha <= 0f)
                    shockwaveActive = false;

                // clamp alpha/scale
                shockwaveAlpha = Mth.clamp(shockwaveAlpha, 0f, 1f);

                graphics.pose().pushMatrix();
                // Scaling about the icon centre keeps the ring centred on the button as it grows.
                graphics.pose().translate(px + width / 2f, py + height / 2f);
                graphics.pose().scale(shockwaveScale, shockwaveScale);

                // draw shockwave
                graphics.blit(RenderPipelines.GUI_TEXTURED, SHOCKWAVE_TEX, -width / 2, -height / 2, 0, 0, width, height, width, height, Puns.rgbaToInt(1, 1, 1, shockwaveAlpha));

                graphics.pose().popMatrix();
            }

            // main button
            graphics.pose().pushMatrix();
            graphics.pose().translate(px + width / 2f, py + height / 2f);
            graphics.pose().scale(scale, scale);
            graphics.pose().rotate((float)Math.toRadians(angle));

            graphics.blit(RenderPipelines.GUI_TEXTURED, this.sprites.get(this.isActive(), this.isHoveredOrFocused()), -this.width / 2, -this.height / 2, 0, 0, this.width, this.height, this.width, this.height, Puns.rgbaToInt(1, 1, 1, alpha));

            graphics.pose().popMatrix();
        }

        public boolean isFadedOut()
        {
            return alpha <= 0f;
        }
    }

    /**
     * A tilted bubble showing the reaction's bubble text and its signed points, rising 25 px/s.
     * The screen removes it once mayExpire is set and alpha is 0.
     */
    public class FloatingPointText
    {
        public final Component pointText;
        public final Component bubbleText;
        public final ResourceLocation texture;
        public final int startX;
        public final int startY;
        public final long startTime;
        public final int points;
        public final float rotation; // rotate -30 to +30 degrees
        public float alpha; // 0.0 → 1.0
        public boolean mayExpire = false;

        public FloatingPointText(int x, int y, ReactionType reaction)
        {
            // choose style + color
            this.points = reaction.getPoints();

            // Positive points get an explicit "+", while zero and negative values print as they
            // are: "+3", "0", "-2".
            this.pointText = Component.literal(points > 0 ? "+" + points : String.valueOf(points))
                .withStyle(points > 0
                    ? Style.EMPTY.withColor(0x88FF33).withBold(true)   // green
                    : points < 0
                    ? Style.EMPTY.withColor(0xFF4444).withBold(true)   // red
                    : Style.EMPTY.withColor(0xAAAAAA)             // gray
                );

            this.bubbleText = reaction.getBubble();

            if (points > 0)
                this.texture = Puns.identifier("textures/gui/bubble/positive.png");
            else if (points < 0)
                this.texture = Puns.identifier("textures/gui/bubble/negative.png");
            else
                this.texture = Puns.identifier("textures/gui/bubble/neutral.png");

            this.startX = x;
            this.startY = y;
            this.startTime = System.currentTimeMillis();

            // random tilt for visual punch
            this.rotation = (RandomSource.create().nextFloat() - 0.5f) * 60f; // -30→+30
        }

        public boolean isExpired()
        {
            return mayExpire && alpha <= 0f;
        }

        public void render(GuiGraphics graphics, Font font)
        {
            // time
            float t = (System.currentTimeMillis() - startTime) / 1000f;

            // precomputed totals
            float fadeInDuration = 0.05f;    // 50ms
            float holdDuration = 0.7f;       // 700ms
            float fadeOutDuration = 0.5f;    // 500ms
            // In all, 0.05 + 0.7 + 0.5 = 1.25 s.
            float totalDuration = fadeInDuration + holdDuration + fadeOutDuration;

            // alpha
            if (t < fadeInDuration)
            {
                // 0 → 1 (linear)
                alpha = t / fadeInDuration;
            }
            else if (t < fadeInDuration + holdDuration)
            {
                // stay opaque
                alpha = 1f;
            }
            else if (t < totalDuration)
            {
                // 1 → 0 (cubic)
                float outT = (t - fadeInDuration - holdDuration) / fadeOutDuration;
                // This is a cubic ease-in; halfway through the fade-out alpha is still 1 - 0.125 =
                // 0.875.
                float eased = outT * outT * outT;
                alpha = 1f - eased;
            }
            else
            {
                alpha = 0f;
                // mayExpire is set only past totalDuration, so a bubble is never dropped during
                // its fade-in, where alpha starts at 0.
                mayExpire = true;
            }
            alpha = Mth.clamp(alpha, 0f, 1f);

            // scale + drift (use easeOutBack for scale)
            float duration = 1f;
            float progress = Mth.clamp(t / duration, 0f, 1f);

            float c1 = 1.70158f;
            float c3 = c1 + 1f;
            // This is ease-out-back: it is 0 at progress 0 and 1 at progress 1, overshooting to
            // about 1.1 on the way. The scale goes from 0.5, peaks near 1.6, and settles at 1.5
            // after 1 s.
            float eased = 1 + c3 * (float)Math.pow(progress - 1, 3) + c1 * (float)Math.pow(progress - 1, 2);
            float scale = 0.5f + eased * (1.0f); // 0.5 → 1.5

            // float upward at constant speed
            float rise = t * 25f; // linear rise (px/s)

            // Over the full 1.25 s the bubble rises about 31 px.
            int y = (int)(this.startY - rise);

            if (isExpired())
                return;

            // render
            graphics.pose().pushMatrix();
            graphics.pose().translate(this.startX, y);
            graphics.pose().rotate((float)Math.toRadians(rotation));
            graphics.pose().scale(scale, scale);

            // bubble + text
            int color = Puns.rgbaToInt(1, 1, 1, alpha);
            int colorText = Puns.rgbaToInt(1, 1, 0, alpha);
            graphics.blit(RenderPipelines.GUI_TEXTURED, this.texture, -28, -28, 0, 0, 56, 56, 56, 56, color);

            graphics.drawCenteredString(font, this.bubbleText, 0, -9, colorText);
            graphics.drawCenteredString(font, this.pointText, 0, 0, color);
            graphics.pose().popMatrix();
        }
    }

    // Wheel of fortune handling

    @Override
    public boolean mouseClicked(MouseButtonEvent buttonEvent, boolean doubleClick)
    {
        // While the wheel is open, mouse events go to it first. Unclaimed ones fall through to the
        // widgets, whose reaction handler ignores clicks while the wheel is open.
        if (wheel.isActive())
        {
            // if click is on the wheel, let the wheel handle it and stop processing here
            if (wheel.mouseClicked(buttonEvent, doubleClick))
                return true;
        }
        return super.mouseClicked(buttonEvent, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent buttonEvent, double dragX, double dragY)
    {
        if (wheel.isActive())
        {
            // if drag is on the wheel, let the wheel handle it and stop processing here
            if (wheel.mouseDragged(buttonEvent, dragX, dragY))
                return true;
        }
        return super.mouseDragged(buttonEvent, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent buttonEvent)
    {
        if (wheel.isActive())
        {
            // if release is on the wheel, let the wheel handle it and stop processing here
            if (wheel.mouseReleased(buttonEvent))
                return true;
        }
        return super.mouseReleased(buttonEvent);
    }

    /**
     * Toggles the wheel and is 20 px times scale on a side. It goes dark once the wheel has been
     * spun past the threshold or a reaction has disabled it.
     */
    public static class WheelOpenButton extends ImageButton
    {
        public static final int baseSize = 20;
        public final PunIntroScreen parent;
        public final ResourceLocation onTexture;
        public final ResourceLocation offTexture;
        public final ResourceLocation hoverTexture;

        public final float scale;


        public WheelOpenButton(PunIntroScreen parent, int x, int y, float scale)
        {
            // no text; tooltip only (localized)
            super(x, y, (int)(baseSize * scale), (int)(baseSize * scale), new WidgetSprites(parent.WHEEL_BUTTON_TEX, parent.WHEEL_BUTTON_OFF_TEX, parent.WHEEL_BUTTON_HOVER_TEX, parent.WHEEL_BUTTON_OFF_TEX ), (b) ->
            {
                // toggle wheel active state on press (only if threshold not yet exceeded)
                if (!parent.wheel.hasExceededThreshold)
                {
                    boolean newActive = !parent.wheel.isActive();
                    parent.setWheelActive(newActive);
                }
            }, Component.translatable("puns.screen.wheel_button_open"));

            this.parent = parent;
            this.onTexture = parent.WHEEL_BUTTON_TEX;
            this.offTexture = parent.WHEEL_BUTTON_OFF_TEX;
            this.hoverTexture = parent.WHEEL_BUTTON_HOVER_TEX;
            this.scale = scale;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
        {
            // no tooltip while fading out, inactive or after the wheel has been spun
            if (!parent.fadingOut && !(parent.alpha <= 0.0f) && this.active && !parent.wheel.hasExceededThreshold)
                this.setTooltip(Tooltip.create(Component.translatable("puns.screen.wheel_button_" + (!parent.wheel.isActive() ? "open" : "close"))));
            else
                this.setTooltip(null);

            ResourceLocation tex = (this.active && !parent.wheel.hasExceededThreshold) ? this.onTexture : this.offTexture;
            // during hover, if active use hover texture
            if (this.active && this.isHovered() && !parent.wheel.hasExceededThreshold)
                tex = this.hoverTexture;

            // base button
            graphics.blit(RenderPipelines.GUI_TEXTURED, tex, this.getX(), this.getY(), 0, 0, this.width, this.height, this.width, this.height, Puns.rgbaToInt(1, 1, 1, parent.alpha));

            // wheel icon overlay
            int wheelSize = 127;
            int displaySize = (int)(22.0f * scale);
            // The 127 px wheel texture is drawn at 22 * scale = 33 px, an overlay scale of about
            // 0.26.
            float overlayScale = displaySize / (float)wheelSize;

            float brightness = (this.active && !parent.wheel.hasExceededThreshold) ? 1.0f : 0.25f;

            graphics.pose().pushMatrix();
            graphics.pose().translate(this.getX() + this.width / 2f, this.getY() + this.height / 2f);
            graphics.pose().scale(overlayScale, overlayScale);
            graphics.blit(RenderPipelines.GUI_TEXTURED, WheelOfFortune.WHEEL_TEX, -wheelSize / 2, -wheelSize / 2, 0, 0, wheelSize, wheelSize, wheelSize, wheelSize, Puns.rgbaToInt(brightness, brightness, brightness, parent.alpha));
            graphics.pose().popMatrix();
        }
    }

    // Wheel of Fortune
    public static class WheelOfFortune
    {
        /**
         * The wheel is centred xOffset/yOffset pixels from the screen centre; the screen builds it
         * 10 px below centre.
         */
        public final PunIntroScreen parent;
        public final int xOffset;
        public final int yOffset;
        public boolean active = false;

        public float wheelAngle = 0f;       // degrees
        public float angularVelocity = 0f;
        public float friction = 0.990f;     // decay per update

        public float inertiaMultiplier = 1.8f; // scale inertia gained from dragging
        public boolean grabbing = false;
        public double lastMouseAngle = 0.0;
        public long lastDragTime = 0;
        public long lastTickTime = 0;

        // for detecting wheel stop
        public float previousAngularVelocity = 0f;
        // whether the wheel has been spun above the threshold at least once
        public boolean hasExceededThreshold = false;
        // show "Too slow!" toast when user tried to release without exceeding threshold
        public boolean showTooSlowMessage = false;
        public boolean wasActiveDrag = false; // whether we were dragging last tick
        public long tooSlowMessageStart = 0;
        /**
         * This is compared against |angularVelocity|. mouseDragged sets velocities in degrees per
         * second times inertiaMultiplier, so dragging 90 degrees in 0.1 s gives 900 * 1.8 = 1620,
         * far above 70.
         */
        public float speedThreshold = 70.0f;

        /**
         * This stays -1 until a qualifying spin comes to rest; the fade is timed from it.
         */
        public long stopTime = -1L;
        public boolean fading = false;
        public long fadeStart = -1L;
        public float fadeDuration = 1.5f; // 1.5 seconds fade

        public float wheelAlpha = 1f; // 1 → 0

        public boolean hasReacted = false;
        public long burstStart = 0;
        public final RandomSource burstRandom = RandomSource.create();

        public static final ResourceLocation LIGHTS_TEX = Puns.identifier("textures/gui/wheel_lights_sheet.png");
        public static final ResourceLocation LIGHTS_OFF_TEX = Puns.identifier("textures/gui/wheel_lights_off.png");
        public static final ResourceLocation WHEEL_BASE_TEX = Puns.identifier("textures/gui/wheel_of_fortune_base.png");
        public static final ResourceLocation WHEEL_TEX = Puns.identifier("textures/gui/wheel_of_fortune.png");
        public static final ResourceLocation HAND_0_TEX = Puns.identifier("textures/gui/hand_0.png");
        public static final ResourceLocation HAND_CW_TEX = Puns.identifier("textures/gui/hand_1.png");
        public static final ResourceLocation HAND_CCW_TEX = Puns.identifier("textures/gui/hand_2.png");

        public static final int WHEEL_SIZE = 254;
        public static final float SLICE_ANGLE = 36f;
        public static final float DOT_OFFSET_1 = 5.4f;
        public static final float DOT_OFFSET_2 = 30.6f;
        public static final float CLOSE_DISTANCE = 1.7f;
        public static final float HAND_ANGLE = 270f;

        /**
         * The lights sheet is a 4 x 4 grid of 127-pixel frames, so SPRITE_COLUMNS and SPRITE_ROWS
         * are both 4 and TOTAL_FRAMES is 16. WHEEL_SIZE is exactly two sprite sizes, and
         * drawLights relies on that.
         */
        public static final int SPRITE_SIZE = 127;
        public static final int SPRITE_SHEET_SIZE = SPRITE_SIZE * 4;
        public static final int SPRITE_COLUMNS = SPRITE_SHEET_SIZE / SPRITE_SIZE;
        public static final int SPRITE_ROWS = SPRITE_COLUMNS;
        public static final int TOTAL_FRAMES = SPRITE_COLUMNS * SPRITE_ROWS;
        public static final int FRAME_DURATION_MS = 50; // ms per frame

        public long animationStartTime = -1L;
        // random extra delay, picked in setActive
        public long slowdownDelayMs;
        public long slowdownStartTime = -1L; // record time when threshold first exceeded

        public WheelOfFortune(PunIntroScreen parent)
        {
            this.parent = parent;
            this.xOffset = 0;
            this.yOffset = 0;
        }

        public WheelOfFortune(PunIntroScreen parent, int xOffset, int yOffset)
        {
            this.parent = parent;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
        }

        public boolean isActive()
        {
            return active;
        }

        public void setActive(boolean active)
        {
            // Opening resets the spin, fade and threshold state. Closing clears only the
            // threshold, the reaction lock and the light animation.
            if (active)
            {
                wheelAngle = 0;
                angularVelocity = 0;
                grabbing = false;
                hasExceededThreshold = false;
                stopTime = -1L;
                fading = false;
                fadeStart = -1L;
                wheelAlpha = 1f;
                previousAngularVelocity = 0f;
                slowdownStartTime = -1L;
                slowdownDelayMs = RandomSource.create().nextIntBetweenInclusive(0, 1000);
            }
            else
            {
                hasExceededThreshold = false;
                hasReacted = false;
                animationStartTime = -1;
            }
            this.active = active;
        }

        public boolean hasExceededThreshold()
        {
            return hasExceededThreshold;
        }

        public void tick(float partialTicks)
        {
            if (active)
            {
                // While grabbed, each call keeps only 30% of the velocity set by the last drag
                // event. Holding the wheel still before letting go leaves too little speed to pass
                // speedThreshold, and the release then shows the too-slow message.
                long current = System.currentTimeMillis();
                // inertia physics
                if (grabbing)
                {
                    // smoothly slow even while dragging, no animation
                    angularVelocity *= 0.3f; // strong slowdown
                }
                else
                {
                    // check whether the wheel spins fast enough
                    if (Math.abs(angularVelocity) > speedThreshold)
                    {
                        hasExceededThreshold = true; // excellent, we're wheeling!
                        if (this.slowdownStartTime == -1L)
                            this.slowdownStartTime = current;
                    }
                    else if (!grabbing && wasActiveDrag && !hasExceededThreshold && !showTooSlowMessage)
                    {
                        // This fires once per release. wasActiveDrag is still true on the first
                        // call after the mouse is let go, because it is updated only at the end of
                        // tick, and showTooSlowMessage blocks repeats until drawText clears it.
                        showTooSlowMessage = true;
                        tooSlowMessageStart = System.currentTimeMillis();
                    }

                    // physics integration: the velocity is in degrees per second, so it is scaled by
                    // the seconds since the previous call
                    wheelAngle += angularVelocity * (current - lastTickTime) / 1000f;
                    // Friction is applied once per call, not scaled by elapsed time, so the
                    // spin-down length depends on how often tick runs. A release at velocity 1620
                    // needs ln(1620 / 0.1) / -ln(0.99), about 965 calls, to drop below 0.1.
                    angularVelocity *= friction;
                    // clamp tiny values
                    if (Math.abs(angularVelocity) < 0.1f)
                    {
                        // Wheel has stopped moving (and has been moving before)
                        // Only trigger if we actually exceeded the threshold
                        if (Math.abs(previousAngularVelocity) >= 0.1f && hasExceededThreshold)
                        {
                            // Together with the previousAngularVelocity check above, this fires
                            // only on the call where the velocity first drops below 0.1; on later
                            // calls both values are 0. Only a spin that once passed speedThreshold
                            // can trigger it, and triggerWheelReaction ignores repeats through
                            // hasReacted.
                            stopTime = current;
                            triggerWheelReaction();
                        }
                        angularVelocity = 0f;
                    }

                    previousAngularVelocity = angularVelocity;
                }

                if (stopTime > -1L)
                {
                    // start fading 1 second after wheel stops
                    if (!fading && (current - stopTime) >= 1000L)
                    {
                        // The wheel starts fading 1 second after it stops. Once fully faded,
                        // setActive(false) hides it and clears hasExceededThreshold and
                        // hasReacted.
                        fading = true;
                        fadeStart = current;
                    }

                    // handle fading
                    if (fading)
                    {
                        float t = (current - fadeStart) / (fadeDuration * 1000f); // normalized 0–1
                        t = Mth.clamp(t, 0f, 1f);

                        if (t >= 1f)
                        {
                            wheelAlpha = 0f;
                            setActive(false); // fully fade out hides widget
                        }
                        else
                        {
                            // cubic fade
                            float eased = t * t * t;
                            wheelAlpha = 1f - eased;
                        }
                    }
                }

                // start the light animation once the threshold has been exceeded
                if (hasExceededThreshold && animationStartTime == -1)
                    animationStartTime = System.currentTimeMillis();
                lastTickTime = current;
            }
            // This must stay after the physics block so the next call can tell that a drag has
            // just ended.
            wasActiveDrag = grabbing;
        }

        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks)
        {
            if (stopTime > -1 && fading)
            {
                float t = (System.currentTimeMillis() - fadeStart) / (fadeDuration * 1000f);
                t = Mth.clamp(t, 0f, 1f);
                if (t >= 1f)
                {
                    wheelAlpha = 0;
                    setActive(false);
                }
                else
                {
                    float eased = t * t * t; // cubic fade
                    wheelAlpha = 1f - eased;
                }
            }
            int color = Puns.rgbaToInt(1, 1, 1, wheelAlpha);

            // The centre must agree with isOverWheel and computeMouseAngle, which add the same
            // offsets to an integer half of the screen size.
            double centerX = parent.width / 2.0 + xOffset;
            double centerY = parent.height / 2.0 + yOffset;

            // wheel outer ring

            int halfSize = WHEEL_SIZE / 2;
            graphics.blit(RenderPipelines.GUI_TEXTURED, WHEEL_BASE_TEX, (int)(centerX - halfSize), (int)(centerY - halfSize), 0, 0, WHEEL_SIZE, WHEEL_SIZE, WHEEL_SIZE, WHEEL_SIZE, color);

            drawLights(graphics, centerX, centerY, halfSize, color);

            // rotating wheel with icons
            graphics.pose().pushMatrix();
            graphics.pose().translate((float)centerX, (float)centerY - 0.5f); // offset needed to match texture
            graphics.pose().rotate((float)Math.toRadians(-wheelAngle));

            graphics.blit(RenderPipelines.GUI_TEXTURED, WHEEL_TEX, -halfSize, -halfSize, 0, 0, WHEEL_SIZE, WHEEL_SIZE, WHEEL_SIZE, WHEEL_SIZE, color);

            float iconRadius = 58f;
            int iconTexSize = 36;
            float iconScale = 0.75f; // 27px on screen

            for (int i = 0; i < 10; i++)
            {
                graphics.pose().pushMatrix();

                // Subtracting 90 puts index 0 at the top, since screen y points down. The rotation
                // by theta + 90 turns each icon so its top faces outward. Icons sit 58 px from the
                // centre and draw at 36 * 0.75 = 27 px.
                float theta = i * SLICE_ANGLE - 90f;
                double rad = Math.toRadians(theta);
                double posX = iconRadius * Math.cos(rad);
                double posY = iconRadius * Math.sin(rad);

                graphics.pose().translate((float)posX, (float)posY - 0.5f);
                graphics.pose().rotate((float)Math.toRadians(theta + 90));

                graphics.pose().scale(iconScale, iconScale);
                ReactionType rt = PunIntroScreen.ORDERED_REACTIONS_FOR_WHEEL.get(i);
                ResourceLocation iconTex = Puns.identifier("textures/gui/reaction/" + rt.name().toLowerCase() + ".png");
                graphics.blit(RenderPipelines.GUI_TEXTURED, iconTex, -iconTexSize / 2, -iconTexSize / 2, 0, 0, iconTexSize, iconTexSize, iconTexSize, iconTexSize, color);
                graphics.pose().popMatrix();
            }

            graphics.pose().popMatrix();

            // determine whether two sample dots from one slice are close to HAND_ANGLE
            boolean flickHand = false;
            boolean isCCW = angularVelocity < 0;
            for (int i = 0; i < 10; i++)
            {
                float start = i * SLICE_ANGLE;
                // Each slice is sampled at two points, 5.4 and 30.6 degrees into its 36-degree
                // span. The three comparisons per dot also catch a dot one full turn away from
                // HAND_ANGLE, so a dot at -90 counts as 270.
                float dot1 = (start + DOT_OFFSET_1 + wheelAngle + 360f) % 360f;
                float dot2 = (start + DOT_OFFSET_2 + wheelAngle + 360f) % 360f;
                if (Math.abs(dot1 - HAND_ANGLE) < CLOSE_DISTANCE || Math.abs(dot1 - HAND_ANGLE + 360f) < CLOSE_DISTANCE || Math.abs(dot1 - HAND_ANGLE - 360f) < CLOSE_DISTANCE ||
                    Math.abs(dot2 - HAND_ANGLE) < CLOSE_DISTANCE || Math.abs(dot2 - HAND_ANGLE + 360f) < CLOSE_DISTANCE || Math.abs(dot2 - HAND_ANGLE - 360f) < CLOSE_DISTANCE)
                {
                    flickHand = true;
                    break;
                }
            }

            // The wheel is drawn rotated by -wheelAngle, so a positive velocity turns it
            // counter-clockwise on screen. A non-negative velocity picks HAND_CCW_TEX and a
            // negative one HAND_CW_TEX. The flicked hand shows only while a sample dot is within
            // CLOSE_DISTANCE (1.7) degrees of HAND_ANGLE.
            ResourceLocation handTex = flickHand ? (!isCCW ? HAND_CCW_TEX : HAND_CW_TEX) : HAND_0_TEX;

            // draw hand (on top of wheel)
            graphics.pose().pushMatrix();

            graphics.pose().translate((float)centerX, (float)centerY - 0.5f);
            graphics.blit(RenderPipelines.GUI_TEXTURED, handTex, -halfSize, -halfSize, 0, 0, WHEEL_SIZE, WHEEL_SIZE, WHEEL_SIZE, WHEEL_SIZE, color);

            graphics.pose().popMatrix();

            drawText(graphics);
            tick(partialTicks);
        }

        public void drawText(GuiGraphics graphics)
        {
            if (showTooSlowMessage)
            {
                Component msg = Component.translatable("puns.screen.spin_too_slow").withStyle(Style.EMPTY.withBold(true));
                long elapsed = System.currentTimeMillis() - tooSlowMessageStart;
                // The message is fully visible for 2 s, fades over 1 s, and then the flag clears
                // so a later slow release can show it again.
                if (elapsed < 2000)
                {
                    // fully visible
                    graphics.drawCenteredString(parent.font, msg, parent.width / 2, parent.height / 2 + 105, Puns.rgbaToInt(1f, 0.65f, 0f, 1f)); // orange
                }
                else if (elapsed < 3000)
                {
                    // fade out over 1 second
                    float fadeProgress = (elapsed - 2000) / 1000f;
                    float alpha = 1f - fadeProgress;
                    graphics.drawCenteredString(parent.font, msg, parent.width / 2, parent.height / 2 + 105, Puns.rgbaToInt(1f, 0.65f, 0f, alpha));
                }
                else
                {
                    // timeout finished
                    showTooSlowMessage = false;
                }
            }
        }

        /**
         * Nothing is drawn once the wheel has picked a reaction. The lights animate only while the
         * wheel is active, spun past the threshold, and has animationStartTime set.
         */
        public void drawLights(GuiGraphics graphics, double centerX, double centerY, int halfSize, int color)
        {
            if (!hasReacted)
            {
                graphics.pose().pushMatrix();
                // if the wheel has been spun and has not reacted yet, show the animated lights
                if (active && hasExceededThreshold && animationStartTime != -1)
                {
                    long elapsed = System.currentTimeMillis() - animationStartTime;
                    // The factor is |angularVelocity| * 0.02, clamped to 0.001..50, and each frame
                    // lasts 50 / factor ms, at least 1 ms. At velocity 500 a frame lasts 5 ms, at
                    // velocity 50 it lasts 50 ms, so the lights chase faster while the wheel spins
                    // fast.
                    float velocityFactor = Mth.clamp(Math.abs(angularVelocity * 0.02f), 0.001f, 50f);
                    float effectiveFrameDuration = Math.max(1f, FRAME_DURATION_MS / velocityFactor);
                    // Subtracting from the last frame (15) runs the sheet backwards.
                    int currentFrame = TOTAL_FRAMES - 1 - (int)((elapsed / effectiveFrameDuration) % TOTAL_FRAMES); // reverse the looping order

                    int col = currentFrame % SPRITE_COLUMNS;
                    int row = currentFrame / SPRITE_COLUMNS;

                    // Cells step by 254 pixels in u and v, and blit is told the texture is 1016
                    // pixels square (SPRITE_SHEET_SIZE * 2). One cell therefore fills the
                    // 254-pixel wheel.
                    int u = col * SPRITE_SIZE * 2;
                    int v = row * SPRITE_SIZE * 2;

                    graphics.blit(RenderPipelines.GUI_TEXTURED, LIGHTS_TEX, (int)(centerX - halfSize), (int)(centerY - halfSize), u, v, SPRITE_SIZE * 2, SPRITE_SIZE * 2, SPRITE_SHEET_SIZE * 2, SPRITE_SHEET_SIZE * 2, color);
                }
                else
                {
                    // Lights off, chilling out.
                    // Draw a static light off texture
                    graphics.blit(RenderPipelines.GUI_TEXTURED, LIGHTS_OFF_TEX, (int)(centerX - halfSize), (int)(centerY - halfSize), 0, 0, SPRITE_SIZE * 2, SPRITE_SIZE * 2, SPRITE_SIZE * 2, SPRITE_SIZE * 2, color);
                }
                graphics.pose().popMatrix();
            }
        }

        public void drawDebugLines(GuiGraphics graphics, float halfSize)
        {
            float radius = halfSize;
            int color = 0xFFF8E9D6;
            for (int i = 0; i < 10; i++)
            {
                float theta = i * SLICE_ANGLE;
                float ex = (float)(radius * Math.cos(Math.toRadians(theta))) - 5;
                float ey = (float)(radius * Math.sin(Math.toRadians(theta)));
                drawDebugLine(graphics, 0, 0, ex, ey, color);
            }
        }

        public void drawDebugLine(GuiGraphics graphics, float x1, float y1, float x2, float y2, int color)
        {
            int dx = (int)(x2 - x1);
            int dy = (int)(y2 - y1);
            int steps = Math.max(Math.abs(dx), Math.abs(dy));

            float xInc = dx / (float)steps;
            float yInc = dy / (float)steps;

            float x = x1;
            float y = y1;

            for (int i = 0; i <= steps; i++)
            {
                graphics.fill((int)x, (int)y, (int)x + 1, (int)y + 1, color);
                x += xInc;
                y += yInc;
            }
        }

        /**
         * Maps the angle under the hand to a slice and plays that reaction through its button, as
         * a click would. hasReacted limits this to once per opening of the wheel.
         */
        public void triggerWheelReaction()
        {
            if (hasReacted)
                return; // Don't react twice

            hasReacted = true; // effectively lock the wheel behavior

            // Calculate hand position relative to wheel
            // Hand points at 270 degrees (direction of negative Y), handAngle = 270 - wheelAngle
            // Normalize to 0-360 degrees and shift by half a slice (18 degrees)
            float effectiveHandAngle = (HAND_ANGLE - wheelAngle + 720f - 18f) % 360f;

            // The wheel assigns slices starting from the rightmost one (angle 0) and rotates clockwise
            float angleFromRight = ((HAND_ANGLE - effectiveHandAngle) % 360f + 360f) % 360f;

            // With wheelAngle 0, the first step gives (270 - 0 + 720 - 18) % 360 = 252. The second
            // gives 270 - 252 = 18 degrees, so the slice is floor(18 / 36) = 0, ANGRY. With
            // wheelAngle 36 they give 216 and 54, so slice 1, ROLLING. Java's % keeps the sign of
            // the dividend, so once wheelAngle passes 972 the first result goes negative. The
            // second step adds 360 before its final % 360 to bring it back into 0..360.
            int slice = (int)Math.floor(angleFromRight / SLICE_ANGLE);

            // The range check guards the list lookup. The slice index only matches a reaction
            // while ORDERED_REACTIONS_FOR_WHEEL holds exactly ten entries of SLICE_ANGLE degrees.
            if (slice >= 0 && slice < ORDERED_REACTIONS_FOR_WHEEL.size())
            {
                ReactionType reaction = ORDERED_REACTIONS_FOR_WHEEL.get(slice);
                // Find the button corresponding to the reaction type
                ReactionButton button = parent.getButtonForReaction(reaction);
                if (button != null)
                {
                    parent.startAnimation(button);
                    parent.wheelButton.active = false;
                }
            }
            else
            {
                // Fallback if something goes wrong
                Puns.LOGGER.warn("Wheel landed on invalid slice {}", slice);
            }
        }

        public boolean isOverWheel(double mouseX, double mouseY)
        {
            int centerX = parent.width / 2 + xOffset;
            int centerY = parent.height / 2 + yOffset;
            int halfSize = WHEEL_SIZE / 2;

            // The bounds are inclusive and form a square 254 px on a side.
            return mouseX >= centerX - halfSize && mouseX <= centerX + halfSize && mouseY >= centerY - halfSize && mouseY <= centerY + halfSize;
        }

        public double computeMouseAngle(double mouseX, double mouseY)
        {
            int centerX = parent.width / 2 + xOffset;
            int centerY = parent.height / 2 + yOffset;
            // Screen y grows downward, so this angle increases clockwise on screen.
            return Math.toDegrees(Math.atan2(mouseY - centerY, mouseX - centerX));
        }

        public boolean mouseClicked(MouseButtonEvent buttonEvent, boolean doubleClick)
        {
            // Only the left button (0) grabs, and the hit test is the wheel's bounding square, not
            // its circle. Once the threshold has been passed the wheel can no longer be grabbed,
            // so a spin cannot be stopped or repeated.
            if (!hasExceededThreshold && buttonEvent.button() == 0 && isOverWheel(buttonEvent.x(), buttonEvent.y()))
            {
                grabbing = true;
                lastMouseAngle = computeMouseAngle(buttonEvent.x(), buttonEvent.y());
                lastDragTime = System.currentTimeMillis();
                return true;
            }
            return false;
        }

        public boolean mouseDragged(MouseButtonEvent buttonEvent, double dragX, double dragY)
        {
            if (grabbing)
            {
                double currentMouseAngle = computeMouseAngle(buttonEvent.x(), buttonEvent.y());
                double deltaAngle = currentMouseAngle - lastMouseAngle;

                // wrap the delta into the range -180..180 degrees
                if (deltaAngle > 180) deltaAngle -= 360;
                // atan2 jumps between 180 and -180 on the left of the wheel. Without the wrap,
                // moving from 170 to -170 would read as -340 degrees instead of +20.
                if (deltaAngle < -180) deltaAngle += 360;

                // The wheel is drawn rotated by -wheelAngle, so subtracting the mouse delta makes
                // it follow the cursor. The velocity below gets the same sign flip.
                wheelAngle -= (float)deltaAngle;

                long now = System.currentTimeMillis();
                // The 1 ms floor keeps two drag events in the same millisecond from dividing by
                // zero.
                float dt = Math.max((now - lastDragTime) / 1000f, 0.001f);
                if (dt > 0)
                    angularVelocity = -((float)(deltaAngle / dt)) * inertiaMultiplier;
                lastDragTime = now;
                lastMouseAngle = currentMouseAngle;
                return true;
            }
            return false;
        }

        public boolean mouseReleased(MouseButtonEvent buttonEvent)
        {
            if (grabbing)
            {
                grabbing = false;
                // let the wheel continue to roll naturally
                return true;
            }
            return false;
        }
    }
}
