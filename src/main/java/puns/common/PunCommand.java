/*
 * Registers the /puns command tree and runs each of its branches on the server. Chat sends take a
 * random pun from PunDataLoader and post it as a styled system message. Vote branches pick a pun
 * at random, by id, by creating it or by text search, then send each target an
 * OpenVoteScreenPayload. Admin branches edit, list or reload the stored pun data. Many vote and
 * admin branches end with reloadPuns, which rereads the data and pushes ACTIVE_PUNS to every
 * online player. Text searches go through SearchQuery, which trims and lowercases, after quotes,
 * commas or punctuation are stripped.
 */
package puns.common;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import puns.Puns;
import puns.data.PunDataLoader;
import puns.network.PunPackets;

/**
 * All members are static. Handlers return the value Brigadier reports as the command result:
 * usually the number of targeted players, 1 for a single action, or 0 after a failure message.
 */
public class PunCommand {
	/**
	 * Matches any single character that is neither a word character nor whitespace, and
	 * normalizeForFuzzy deletes every match. Without the UNICODE_CHARACTER_CLASS flag, \w covers
	 * only ASCII letters, digits and underscore, so accented letters are removed as well.
	 */
	public static final Pattern PUNCTUATION = Pattern.compile("[^\\w\\s]");
	/**
	 * Translation key for the failure shown when getRandomPun yields no pun. sendPun and both
	 * random-vote handlers send it through Component.translatable.
	 */
	public static final String NONE_AVAILABLE = "puns.command.no_puns_available";

	/**
	 * Chooses which text fields a search compares. voteFind maps the command word both onto EXACT.
	 * In the comma-stripping searches, EXACT means both parts must be contained, not that they
	 * must be equal.
	 */
	public enum FindMode {
		ANY,           // search question or answer (contains)
		QUESTION_ONLY,    // search only question
		ANSWER_ONLY,      // search only answer
		EXACT            // search question and answer, both must match
	}

	/**
	 * Holds normalized search terms: each part is trimmed and lowercased on construction, so
	 * callers must pass non-null strings. An empty part leaves that field unconstrained, because
	 * the matchers treat an empty term as matching any text.
	 */
	public static final class SearchQuery {
		final String question;
		final String answer;

		SearchQuery(String question, String answer) {
			this.question = question.trim().toLowerCase();
			this.answer = answer.trim().toLowerCase();
		}
	}

    // --- Registration ---
	public static void onRegisterCommands(final RegisterCommandsEvent event) {
		// Builds the player-facing send branch and the level-2 admin branch. Each executes call
		// binds one handler to the exact argument depth typed, so a shorter command never reads
		// arguments it lacks.
		var dispatcher = event.getDispatcher();
		// send alone reaches everyone online. target, color, bold and italic each add one optional
		// trailing argument, and each depth has its own handler that fills the missing style
		// values with false.
		dispatcher.register(Commands.literal("puns")
				.then(Commands.literal("send")
						.executes(PunCommand::sendToAll)
						.then(Commands.argument("target", EntityArgument.players())
								.executes(PunCommand::sendToTargets)
								.then(Commands.argument("color", StringArgumentType.word())
										.suggests((ctx, builder) -> {
											// Only ChatFormatting entries that are colors are
											// suggested, so codes such as bold or reset are not
											// offered. A typed word is not limited to suggestions,
											// so sendWithStyle checks the value again.
											for (ChatFormatting f : ChatFormatting.values()) 
												if (f.isColor()) builder.suggest(f.getName());
											return builder.buildFuture();
										})
										.executes(PunCommand::sendToTargetsWithColor)
										.then(Commands.argument("bold", BoolArgumentType.bool())
												.executes(PunCommand::sendToTargetsWithStyle)
												.then(Commands.argument("italic", BoolArgumentType.bool())
														.executes(PunCommand::sendToTargetsWithFullStyle)))))));

		// This second tree is registered under the same "puns" literal, so the dispatcher merges
		// its children into the node registered above, which keeps its own open requirement; each
		// admin subcommand therefore carries the level-2 requirement itself.
		var admin = Commands.literal("puns").requires(cs -> cs.hasPermission(2));
		// vote with no arguments targets every online player. With targets it opens a random pun,
		// while the create, find and byID children choose the pun in other ways.
		admin.then(Commands.literal("vote").requires(admin.getRequirement())
				.executes(PunCommand::voteRandomAll)
				.then(Commands.argument("targets", EntityArgument.players())
						.executes(PunCommand::voteRandomTargets)
						.then(Commands.literal("create")
								.then(Commands.argument("question", StringArgumentType.string())
										.then(Commands.argument("answer", StringArgumentType.string())
												.executes(PunCommand::voteCreateAndOpen)))
						)
						.then(Commands.literal("find")
								.then(Commands.argument("type", StringArgumentType.word())
										.suggests((ctx, builder) -> builder
												.suggest("fuzzy").suggest("exact").buildFuture())
										.then(Commands.argument("mode", StringArgumentType.word())
												.suggests((ctx, builder) -> builder
														.suggest("any").suggest("question").suggest("answer").suggest("both")
														.buildFuture())
												.then(Commands.argument("search", StringArgumentType.greedyString())
														.executes(ctx -> {
															// type is passed on unchanged and is checked
															// case-sensitively in voteFind. mode is lowercased
															// first.
															String type = StringArgumentType.getString(ctx, "type");
															String mode = StringArgumentType.getString(ctx, "mode").toLowerCase();
															// The literal both sibling below claims the exact
															// word both, so this only catches other spellings
															// that lowercase to it, such as Both. Those would
															// otherwise reach voteFind with an empty answer
															// part.
															if (mode.equals("both")) {
																ctx.getSource().sendFailure(Component.literal(
																	"Mode 'both' requires two parts: question and answer."));
																return 0;
															}
															// The greedy argument keeps quotes typed around the
															// text, so a search entered as "cat" in quotes
															// becomes cat before matching. The second part stays
															// empty because single-term modes ignore it.
															String search = stripQuotes(StringArgumentType.getString(ctx, "search"));
															return voteFind(ctx, type, mode, search, "");
														})))
												// mode = "both" 
												.then(Commands.literal("both")
														.then(Commands.argument("questionPart", StringArgumentType.string())
																.then(Commands.argument("answerPart", StringArgumentType.string())
																		.executes(ctx -> {
																			String type = StringArgumentType.getString(ctx, "type");
																			// Quoted string arguments are already unquoted by
																			// Brigadier. stripQuotes also removes a remaining
																			// pair of single or double quotes and any
																			// surrounding spaces.
																			String q = stripQuotes(StringArgumentType.getString(ctx, "questionPart"));
																			String a = stripQuotes(StringArgumentType.getString(ctx, "answerPart"));
																			return voteFind(ctx, type, "both", q, a);
																		}))))
										))
						.then(Commands.literal("byID")
								.then(Commands.argument("id", IntegerArgumentType.integer(0))
										.executes(PunCommand::voteById)))
				));

		admin.then(Commands.literal("add").requires(admin.getRequirement())
				.then(Commands.argument("question", StringArgumentType.string())
						.then(Commands.argument("answer", StringArgumentType.string()).executes(PunCommand::addCustomPun))));
		// Any integer is accepted, including negatives. removeCustomPun decides whether a custom
		// pun with that id exists.
		admin.then(Commands.literal("remove").requires(admin.getRequirement())
				.then(Commands.argument("id", IntegerArgumentType.integer())
						.executes(PunCommand::removeCustomPun)));

		admin.then(Commands.literal("reload").requires(admin.getRequirement()).executes(PunCommand::reloadCommand));
		admin.then(Commands.literal("list").requires(admin.getRequirement()).executes(PunCommand::listPuns));
		admin.then(Commands.literal("deleteFile").requires(admin.getRequirement()).executes(PunCommand::deleteFile));
		admin.then(Commands.literal("clearFile").requires(admin.getRequirement()).executes(PunCommand::clearFile));
		admin.then(Commands.literal("clearCustom").requires(admin.getRequirement()).executes(PunCommand::clearCustom));

		dispatcher.register(admin);
	}

    // --- Normal chat send logic ---
	public static int sendToAll(CommandContext<CommandSourceStack> ctx) {
		Collection<ServerPlayer> targets = ctx.getSource().getServer().getPlayerList().getPlayers();
		// Yellow with no bold or italic is the fixed style for sends without a color argument.
		return sendPun(ctx.getSource(), targets, TextColor.fromRgb(ChatFormatting.YELLOW.getColor()), false, false);
	}

    public static int sendToTargets(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "target");
		return sendPun(ctx.getSource(), targets, TextColor.fromRgb(ChatFormatting.YELLOW.getColor()), false, false);
	}

	public static int sendToTargetsWithColor(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		// color is only validated inside sendWithStyle. bold and italic default to false at this
		// depth.
		return sendWithStyle(ctx, "target", "color", false, false);
	}

	public static int sendToTargetsWithStyle(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		boolean bold = BoolArgumentType.getBool(ctx, "bold");
		return sendWithStyle(ctx, "target", "color", bold, false);
	}

	public static int sendToTargetsWithFullStyle(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		boolean bold = BoolArgumentType.getBool(ctx, "bold");
		boolean italic = BoolArgumentType.getBool(ctx, "italic");
		return sendWithStyle(ctx, "target", "color", bold, italic);
	}

	public static int sendWithStyle(CommandContext<CommandSourceStack> ctx, String targetArg, String colorArg, boolean bold, boolean italic) throws CommandSyntaxException {
		Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, targetArg);
		String colorName = StringArgumentType.getString(ctx, colorArg);
		// getByName returns null for an unknown name. A known name that is a format code, such as
		// bold, is refused too, because it carries no color value to pass to fromRgb.
		ChatFormatting fmt = ChatFormatting.getByName(colorName);
		if (fmt == null || !fmt.isColor()) {
			ctx.getSource().sendFailure(Component.literal("Invalid color: " + colorName));
			return 0;
		}
		return sendPun(ctx.getSource(), targets, TextColor.fromRgb(fmt.getColor()), bold, italic);
	}

    // --- Vote logic ---
	public static int voteRandomAll(CommandContext<CommandSourceStack> ctx) {
		// Targets are read from the live player list at execution time, so players who join later
		// do not get this vote.
		Collection<ServerPlayer> targets = ctx.getSource().getServer().getPlayerList().getPlayers();
		// A fresh RandomSource is created on each call, so the pick does not depend on any world
		// random state.
		PunDataLoader.PunEntry pun = PunDataLoader.getRandomPun(RandomSource.create());
		// getRandomPun returns null when no puns are loaded, and a vote packet cannot carry null.
		if (pun == null) {
			ctx.getSource().sendFailure(Component.translatable(NONE_AVAILABLE));
			return 0;
		}
		openVoteForPlayers(targets, pun, ctx.getSource());
		ctx.getSource().sendSuccess(() -> Component.literal("Started random pun voting for all players."), true);
		// The reload runs after the vote packets are sent. It rereads the pun data and resends the
		// active list to every online player, not only the targets.
		reloadPuns(ctx);
		// The return value counts the players addressed, so it is 0 when nobody is online even
		// though success was reported.
		return targets.size();
	}

    public static int voteRandomTargets(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
		PunDataLoader.PunEntry pun = PunDataLoader.getRandomPun(RandomSource.create());
		// getRandomPun returns null when no puns are loaded, and a vote packet cannot carry null.
		if (pun == null) {
			ctx.getSource().sendFailure(Component.translatable(NONE_AVAILABLE));
			return 0;
		}
		openVoteForPlayers(targets, pun, ctx.getSource());
		ctx.getSource().sendSuccess(() -> Component.literal("Started random pun voting for " + targets.size() + " players."), true);
		reloadPuns(ctx);
		return targets.size();
	}

    public static int voteCreateAndOpen(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
        String question = StringArgumentType.getString(ctx, "question");
        String answer = StringArgumentType.getString(ctx, "answer");
        // The pun is stored and the data reloaded before the lookup, so the new entry, with
        // whatever id the loader assigns, is present in getPuns.
        PunDataLoader.addCustomPun(question, answer);
        reloadPuns(ctx);
        // Matching is exact and case-sensitive on both texts. If the same pair already existed,
        // the earliest matching entry in the list is the one voted on.
        List<PunDataLoader.PunEntry> matches = PunDataLoader.getPuns().stream()
                .filter(p -> p.question().equals(question) && p.answer().equals(answer))
                .toList();
        openVoteForPlayers(targets, matches.get(0), ctx.getSource());
        ctx.getSource().sendSuccess(() -> Component.literal("Created pun and started vote for " + targets.size() + " players: \"" + question + "\" --> \"" + answer + "\""), true);
        return targets.size();
    }

	/**
	 * Opens a vote on a pun whose text contains the search term case-insensitively. With
	 * answerOnly, the term comes from an answerText argument and only answers are searched.
	 * Otherwise search is read and a hit in either the question or the answer counts.
	 */
	public static int voteFindAndOpen(CommandContext<CommandSourceStack> ctx, boolean answerOnly) throws CommandSyntaxException {
		Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
		// Only the term is lowercased here, and each pun field is lowercased per comparison. For
		// example, COW becomes cow and matches a question containing Cows.
		String search = StringArgumentType.getString(ctx, answerOnly ? "answerText" : "search").toLowerCase();

		List<PunDataLoader.PunEntry> matches = PunDataLoader.getPuns().stream()
				.filter(p -> answerOnly
						? p.answer().toLowerCase().contains(search)
						: p.question().toLowerCase().contains(search) || p.answer().toLowerCase().contains(search))
				.toList();

		if (matches.isEmpty()) {
			ctx.getSource().sendFailure(Component.literal("No pun found containing \"" + search + "\""));
			return 0;
		}

		// With several matches, one is drawn uniformly from a new RandomSource. With exactly one
		// match, no random draw is made.
		PunDataLoader.PunEntry chosen = matches.size() == 1
				? matches.get(0)
				: matches.get(RandomSource.create().nextInt(matches.size()));

		openVoteForPlayers(targets, chosen, ctx.getSource());

		String extra = matches.size() > 1 ? " (random from " + matches.size() + " matches)" : "";
		ctx.getSource().sendSuccess(() -> Component.literal(
				"Found pun" + extra + " and started vote for " + targets.size() + " players: "
						+ chosen.question() + " --> " + chosen.answer()), true);

		reloadPuns(ctx);
		return targets.size();
	}

	public static int voteById(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
		int id = IntegerArgumentType.getInteger(ctx, "id");
		PunDataLoader.PunEntry pun = PunDataLoader.getPun(id);
		// getPun returns null for an id past the list, or for any id when no puns are loaded.
		if (pun == null) {
			ctx.getSource().sendFailure(Component.literal("No pun found with ID: " + id));
			return 0;
		}
		openVoteForPlayers(targets, pun, ctx.getSource());
		// The message shows the id stored in the returned entry rather than the typed argument.
		ctx.getSource().sendSuccess(() -> Component.literal("Started vote with punId=" + pun.id() + " for " + targets.size() + " players."), true);
		reloadPuns(ctx);
		return targets.size();
	}

	public static void openVoteForPlayers(Collection<ServerPlayer> players, int punId, CommandSourceStack source) {
		// Resolves the id through getPun and sends the same payload as the entry overload, with no
		// null check of its own.
		openVoteForPlayers(players, PunDataLoader.getPun(punId), source);
	}

	public static void openVoteForPlayers(Collection<ServerPlayer> players, PunDataLoader.PunEntry pun, CommandSourceStack source) {
		// Each player gets a separate custom-payload packet wrapping the same entry. Nothing about
		// the vote is recorded on the server here.
		for (ServerPlayer p : players) {
			p.connection.send(new ClientboundCustomPayloadPacket(new PunPackets.OpenVoteScreenPayload(pun)));
		}
	}

    // --- Custom pun management ---
	public static int addCustomPun(CommandContext<CommandSourceStack> ctx) {
		// Reads both quoted arguments as typed, with no trimming or lowercasing, before storing
		// them.
		String q = StringArgumentType.getString(ctx, "question");
		String a = StringArgumentType.getString(ctx, "answer");
		PunDataLoader.addCustomPun(q, a);
		ctx.getSource().sendSuccess(() -> Component.literal("Added custom pun: " + q + " -> " + a), true);
		// Reloading after storing puts the new pun into ACTIVE_PUNS and sends it to every client.
		reloadPuns(ctx);
		return 1;
	}

	public static int removeCustomPun(CommandContext<CommandSourceStack> ctx) {
		int id = IntegerArgumentType.getInteger(ctx, "id");
		boolean removed = PunDataLoader.removeCustomPun(id);
		if (removed) {
			ctx.getSource().sendSuccess(() -> Component.literal("Removed custom pun with ID: " + id), true);
			// Only a successful removal triggers a reload and resync.
			reloadPuns(ctx);
		} else {
			ctx.getSource().sendFailure(Component.literal("No custom pun found with ID: " + id));
		}
		return removed ? 1 : 0;
	}

    // --- Admin subcommands ---
    public static int reloadCommand(CommandContext<CommandSourceStack> ctx) {
		// Reloads with the size message enabled, which the silent overload used by other handlers
		// leaves off.
		reloadPuns(ctx, true);
		return 1;
	}

	public static int listPuns(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		List<PunDataLoader.PunEntry> puns = PunDataLoader.getPuns();
		try {
			// getPlayerOrException throws for a non-player source, such as the server console, and
			// that case is routed to the logging branch below. A player receives the whole list in
			// one packet instead.
			ServerPlayer player = ctx.getSource().getPlayerOrException();
			player.connection.send(new ClientboundCustomPayloadPacket(new PunPackets.ListPunsPayload(puns)));
		} catch (CommandSyntaxException e) {
			Puns.LOGGER.info("Server Active Puns (" + puns.size() + ")");
			for (PunDataLoader.PunEntry entry : puns) {
				Puns.LOGGER.info("[ID: " + entry.id() + "] " + entry.question() + " -> " + entry.answer());
			}
			ctx.getSource().sendSuccess(() -> Component.literal("List of " + puns.size() + " puns printed to server log."), true);
		}
		// The result is the list size for either branch.
		return puns.size();
	}

	public static int deleteFile(CommandContext<CommandSourceStack> ctx) {
		// PunDataLoader decides whether the delete succeeded. Only success triggers a reload, so a
		// failure leaves the loaded puns as they were.
		boolean deleted = PunDataLoader.deleteAuthoritativeFile();
		if (deleted) {
			ctx.getSource().sendSuccess(() -> Component.literal("Deleted puns.json. Falling back to bundled/custom."), true);
			reloadPuns(ctx);
		} else {
			ctx.getSource().sendFailure(Component.literal("Failed to delete puns.json."));
		}
		return deleted ? 1 : 0;
	}

	public static int clearFile(CommandContext<CommandSourceStack> ctx) {
		// As with deleteFile, clients are resynced only after a successful clear.
		boolean cleared = PunDataLoader.clearAuthoritativeFile();
		if (cleared) {
			ctx.getSource().sendSuccess(() -> Component.literal("Cleared puns.json."), true);
			reloadPuns(ctx);
		} else {
			ctx.getSource().sendFailure(Component.literal("Failed to clear puns.json."));
		}
		return cleared ? 1 : 0;
	}

	public static int clearCustom(CommandContext<CommandSourceStack> ctx) {
		// Success reloads and resyncs. Failure sends an error and returns 0 without touching the
		// loaded data.
		boolean cleared = PunDataLoader.clearAllCustomPuns();
		if (cleared) {
			ctx.getSource().sendSuccess(() -> Component.literal("Cleared all custom puns."), true);
			reloadPuns(ctx);
		} else {
			ctx.getSource().sendFailure(Component.literal("Failed to clear custom_puns.json."));
		}
		return cleared ? 1 : 0;
	}

	/**
	 * Silent variant used after data-changing commands.
	 */
	public static void reloadPuns(CommandContext<CommandSourceStack> ctx) {
		reloadPuns(ctx, false);
	}

	public static void reloadPuns(CommandContext<CommandSourceStack> ctx, boolean writeMessage) {
		// The reload must come before the sync loop so that players receive the updated
		// ACTIVE_PUNS rather than the previous list.
		PunDataLoader.reloadPuns();
		if (writeMessage) {
			ctx.getSource().sendSuccess(() -> Component.literal("Reloaded puns. Active size: " + PunDataLoader.ACTIVE_PUNS.size()), true);
		}
		// Every online player is synced, whatever targets the command named.
		for (ServerPlayer player : ctx.getSource().getServer().getPlayerList().getPlayers()) {
			player.connection.send(new ClientboundCustomPayloadPacket(new PunPackets.SyncPunsPayload(PunDataLoader.ACTIVE_PUNS)));
		}
	}

    // --- Helper for sending chat pun ---
    public static int sendPun(CommandSourceStack source, Collection<ServerPlayer> targets, TextColor textColor, boolean bold, boolean italic) {
		// Each call draws a new random pun, so every recipient of one call sees the same text, but
		// two calls usually differ.
		PunDataLoader.PunEntry pun = PunDataLoader.getRandomPun(RandomSource.create());
		if (pun == null) {
			source.sendFailure(Component.translatable(NONE_AVAILABLE));
			return 0;
		}
		// An empty answer drops the separator. Question Why? with an empty answer prints Why?, and
		// with answer Because it prints Why? - Because.
		String text = pun.answer().isEmpty() ? pun.question() : pun.question() + " - " + pun.answer();
		Style style = Style.EMPTY.withColor(textColor).withBold(bold).withItalic(italic);
		Component msg = Component.literal(text).setStyle(style);
		// With no targets and a player as source, the message goes to that player. With no targets
		// and a non-player source, nothing is sent, yet 1 is still returned.
		if (targets.isEmpty() && source.getEntity() instanceof ServerPlayer self) self.sendSystemMessage(msg);
		else for (ServerPlayer p : targets) 
			p.sendSystemMessage(msg);
		return 1;
	}

	public static String stripOptionalQuotes(String input) {
		// Null or empty input becomes an empty string instead of being returned as is.
		if (input == null || input.isEmpty()) return "";
		String trimmed = input.trim();
		// Only one pair of double quotes spanning the trimmed text is removed, and inner spaces
		// stay. A lone quote character is kept because the length must be at least 2.
		if (trimmed.length() >= 2 && trimmed.charAt(0) == '"' && trimmed.charAt(trimmed.length() - 1) == '"')
			return trimmed.substring(1, trimmed.length() - 1);
		return trimmed;
	}

	public static int voteFindAndOpen(CommandContext<CommandSourceStack> ctx, FindMode mode) throws CommandSyntaxException {
		Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
		// Each mode reads a differently named argument. ANY puts the same text in both parts so
		// that a hit in either field can count.
		SearchQuery query = switch (mode) {
			// Raw parts will be stripped of optional quotes.
			case ANY -> {
				String raw = StringArgumentType.getString(ctx, "search");
				String text = stripOptionalQuotes(raw);
				yield new SearchQuery(text, text);
			}
			case QUESTION_ONLY -> {
				String raw = StringArgumentType.getString(ctx, "questionText");
				String text = stripOptionalQuotes(raw);
				yield new SearchQuery(text, "");
			}
			case ANSWER_ONLY -> {
				String raw = StringArgumentType.getString(ctx, "answerText");
				String text = stripOptionalQuotes(raw);
				yield new SearchQuery("", text);
			}
			case EXACT -> {
				String rawQ = StringArgumentType.getString(ctx, "questionPart");
				String rawA = StringArgumentType.getString(ctx, "answerPart");
				yield new SearchQuery(stripOptionalQuotes(rawQ), stripOptionalQuotes(rawA));
			}
		};

		// Also reached when the argument was only a pair of quotes, which stripOptionalQuotes
		// reduces to an empty string.
		if (query.question.isEmpty() && query.answer.isEmpty()) {
			ctx.getSource().sendFailure(Component.literal("At least one search term must be provided."));
			return 0;
		}

		// Commas are removed from both the pun text and the query before the substring test, so
		// why, not matches a question containing why not. An empty query part matches any text, so
		// EXACT with one empty part becomes a single-field search.
		List<PunDataLoader.PunEntry> matches = PunDataLoader.getPuns().stream()
				.filter(p -> {
					String q = p.question().toLowerCase().replace(",", "");
					String a = p.answer().toLowerCase().replace(",", "");
					String queryQ = query.question.replace(",", "");
					String queryA = query.answer.replace(",", "");
					boolean qMatch = queryQ.isEmpty() || q.contains(queryQ);
					boolean aMatch = queryA.isEmpty() || a.contains(queryA);

					return switch (mode) {
						case ANY -> qMatch || aMatch;
						case QUESTION_ONLY -> qMatch;
						case ANSWER_ONLY -> aMatch;
						case EXACT -> qMatch && aMatch;
					};
				})
				.toList();

		if (matches.isEmpty()) {
			String desc = switch (mode) {
				// For ANY both parts hold the same text, so the question part is the one shown.
				case ANY -> "containing \"" + (query.question.isEmpty() ? query.answer : query.question) + "\"";
				case QUESTION_ONLY -> "with question containing \"" + query.question + "\"";
				case ANSWER_ONLY -> "with answer containing \"" + query.answer + "\"";
				case EXACT -> "matching question \"" + query.question + "\" and answer \"" + query.answer + "\"";
			};
			ctx.getSource().sendFailure(Component.literal("No pun found " + desc + "."));
			return 0;
		}

		PunDataLoader.PunEntry chosen = matches.size() == 1
				? matches.get(0)
				: matches.get(RandomSource.create().nextInt(matches.size()));

		openVoteForPlayers(targets, chosen, ctx.getSource());

		String extra = matches.size() > 1 ? " (randomly selected from " + matches.size() + " matches)" : "";
		ctx.getSource().sendSuccess(() -> Component.literal(
				"Pun found" + extra + " --> vote started for " + targets.size() + " player(s): "
						+ "\"" + chosen.question() + "\" --> \"" + chosen.answer() + "\""), true);

		reloadPuns(ctx);
		return targets.size();
	}

	/**
	 * Opens a vote for a pun matching the given search parts, interpreted according to the mode string.
	 * @return the number of players the vote was sent to.
	 * @throws CommandSyntaxException if the targets argument cannot be resolved.
	 */
	public static int voteFindFlexible(
			CommandContext<CommandSourceStack> ctx,
			String modeStr,
			String part1,
			String part2) throws CommandSyntaxException {

		// Targets are resolved first, so an unresolvable selector throws before the mode string is
		// checked.
		Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");

		SearchQuery query;
		FindMode effectiveMode;

		switch (modeStr) {
			case "any" -> {
				// A single-term mode rejects any non-empty second term, so part2 must be non-null
				// here. part1 fills whichever field the mode selects.
				if (!part2.isEmpty()) {
					ctx.getSource().sendFailure(Component.literal("Mode 'any' accepts only one search term."));
					return 0;
				}
				query = new SearchQuery(part1, part1);
				effectiveMode = FindMode.ANY;
			}
			case "question" -> {
				if (!part2.isEmpty()) {
					ctx.getSource().sendFailure(Component.literal("Mode 'question' accepts only one search term."));
					return 0;
				}
				query = new SearchQuery(part1, "");
				effectiveMode = FindMode.QUESTION_ONLY;
			}
			case "answer" -> {
				if (!part2.isEmpty()) {
					ctx.getSource().sendFailure(Component.literal("Mode 'answer' accepts only one search term."));
					return 0;
				}
				query = new SearchQuery("", part1);
				effectiveMode = FindMode.ANSWER_ONLY;
			}
			case "both" -> {
				// part1 = question, part2 = answer
				query = new SearchQuery(part1, part2);
				// both is the only mode that reads part2. Through EXACT, a pun matches only when
				// both substrings are found.
				effectiveMode = FindMode.EXACT;
			}
			default -> {
				ctx.getSource().sendFailure(Component.literal("Invalid search mode: " + modeStr + ". Use any|question|answer|both"));
				return 0;
			}
		}

		// Target resolution and mode checks are done, and the shared matcher does the rest.
		return voteFindWithQuery(ctx, targets, query, effectiveMode);
	}

	/**
	 * Shared matcher for a prebuilt query. Commas are removed from both sides, an empty query part
	 * matches anything, and the mode combines the two field tests. The caller resolves the
	 * targets, so this method throws nothing.
	 */
	public static int voteFindWithQuery(CommandContext<CommandSourceStack> ctx,
	                                    Collection<ServerPlayer> targets,
	                                    SearchQuery query,
	                                    FindMode mode) {

		if (query.question.isEmpty() && query.answer.isEmpty()) {
			ctx.getSource().sendFailure(Component.literal("At least one search term must be provided."));
			return 0;
		}

		List<PunDataLoader.PunEntry> matches = PunDataLoader.getPuns().stream()
				.filter(p -> {
					String q = p.question().toLowerCase().replace(",", "");
					String a = p.answer().toLowerCase().replace(",", "");
					String sq = query.question.replace(",", "");
					String sa = query.answer.replace(",", "");
					boolean qMatch = sq.isEmpty() || q.contains(sq);
					boolean aMatch = sa.isEmpty() || a.contains(sa);
					return switch (mode) {
						case ANY         -> qMatch || aMatch;
						case QUESTION_ONLY    -> qMatch;
						case ANSWER_ONLY      -> aMatch;
						case EXACT       -> qMatch && aMatch;
					};
				})
				.toList();

		if (matches.isEmpty()) {
			ctx.getSource().sendFailure(Component.literal("No pun found matching the criteria."));
			return 0;
		}

		PunDataLoader.PunEntry chosen = matches.size() == 1
				? matches.get(0)
				: matches.get(RandomSource.create().nextInt(matches.size()));

		openVoteForPlayers(targets, chosen, ctx.getSource());

		String extra = matches.size() > 1 ? " (chosen from " + matches.size() + " matches)" : "";
		ctx.getSource().sendSuccess(() -> Component.literal(
				"Pun found" + extra + " --> vote opened for " + targets.size() + " player(s): "
						+ "\"" + chosen.question() + "\" --> \"" + chosen.answer() + "\""),
				true);

		// As in the other search paths, the reload follows the vote and resyncs every online
		// player.
		reloadPuns(ctx);
		return targets.size();
	}

	/**
	 * Search used by the find command. type chooses between substring tests on
	 * punctuation-stripped text (fuzzy) and full-text equality (exact). mode chooses which fields
	 * are tested, and the first match, or a random one, opens a vote for the targets.
	 */
	public static int voteFind(
			CommandContext<CommandSourceStack> ctx,
			String searchType,          // "fuzzy" | "exact"
			String modeStr,             // "any" | "question" | "answer" | "both"
			String part1,
			String part2) throws CommandSyntaxException {

		Collection<ServerPlayer> targets = EntityArgument.getPlayers(ctx, "targets");
		// type is compared case-sensitively, and anything other than fuzzy or exact fails before
		// mode is examined.
		boolean isFuzzy = searchType.equals("fuzzy");
		boolean isExact = searchType.equals("exact");

		if (!isFuzzy && !isExact) {
			ctx.getSource().sendFailure(Component.literal("Search type must be 'fuzzy' or 'exact'."));
			return 0;
		}

		FindMode mode = switch (modeStr) {
			case "any"      -> FindMode.ANY;
			case "question" -> FindMode.QUESTION_ONLY;
			case "answer"   -> FindMode.ANSWER_ONLY;
			case "both"     -> FindMode.EXACT; // reuse EXACT for "both" mode (interpreted per type)
			default -> {
				ctx.getSource().sendFailure(Component.literal("Invalid mode: " + modeStr));
				// Yielding null keeps the switch an expression. The failure is already sent, and
				// the next line turns it into a 0 result.
				yield null;
			}
		};
		if (mode == null) return 0;

		SearchQuery query = switch (mode) {
			case ANY -> new SearchQuery(part1, part1);
			case QUESTION_ONLY -> new SearchQuery(part1, "");
			case ANSWER_ONLY -> new SearchQuery("", part1);
			case EXACT -> new SearchQuery(part1, part2);   // both parts
		};

		List<PunDataLoader.PunEntry> matches = PunDataLoader.getPuns().stream()
				.filter(p -> {
					String questionLower = p.question().toLowerCase();
					String answerLower = p.answer().toLowerCase();
					// SearchQuery has already lowercased and trimmed both parts, so an exact
					// search uses them as they are. A fuzzy search also strips punctuation from
					// the query.
					String sq = isExact ? query.question.toLowerCase() : normalizeForFuzzy(query.question);
					String sa = isExact ? query.answer.toLowerCase() : normalizeForFuzzy(query.answer);

					// Pun text is normalized for the containment tests, while the equality tests
					// below compare against the lowercased pun text with its punctuation kept.
					String qFuzzy = normalizeForFuzzy(p.question());
					String aFuzzy = normalizeForFuzzy(p.answer());

					// For a fuzzy search, query whats up and question What's up? both normalize to
					// whats up, so qContains holds. An exact search needs the query what's up? to
					// equal questionLower in full.
					boolean qContains = sq.isEmpty() || qFuzzy.contains(sq);
					boolean aContains = sa.isEmpty() || aFuzzy.contains(sa);
					boolean qExact    = sq.isEmpty() || questionLower.equals(sq);
					boolean aExact    = sa.isEmpty() || answerLower.equals(sa);

					return switch (mode) {
						// ANY uses containment for both types. The other modes switch to full
						// equality when the type is exact.
						case ANY -> qContains || aContains;
						case QUESTION_ONLY -> isExact ? qExact : qContains;
						case ANSWER_ONLY -> isExact ? aExact : aContains;
						case EXACT -> isExact ? (qExact && aExact) : (qContains && aContains);
					};
				})
				.toList();

		if (matches.isEmpty()) {
			ctx.getSource().sendFailure(Component.literal("No pun found with " + searchType + " " + modeStr + " search."));
			return 0;
		}

		PunDataLoader.PunEntry chosen = matches.size() == 1
				? matches.get(0)
				: matches.get(RandomSource.create().nextInt(matches.size()));

		openVoteForPlayers(targets, chosen, ctx.getSource());

		String typeLabel = isFuzzy ? "fuzzy" : "exact";
		// The match count is shown only when a random choice among several matches was made.
		String extra = matches.size() > 1 ? " (selected from " + matches.size() + ")" : "";
		ctx.getSource().sendSuccess(() -> Component.literal(
						"[" + typeLabel.toUpperCase() + "] Found pun" + extra + ": \"" + chosen.question() + "\" --> \"" + chosen.answer() + "\""),
				true);

		return targets.size();
	}

	public static String normalizeForFuzzy(String s) {
		// Lowercases, deletes every PUNCTUATION match and then trims. For example, Don't stop!
		// becomes dont stop.
		return PUNCTUATION.matcher(s.toLowerCase()).replaceAll("").trim();
	}

	public static String normalizeForExact(String s) {
		// Lowercases only, keeping punctuation and surrounding spaces.
		return s.toLowerCase(); // no punctuation stripping
	}

	public static String stripQuotes(String s) {
		// Null or empty input is returned unchanged, unlike stripOptionalQuotes, which returns an
		// empty string.
		if (s == null || s.isEmpty()) return s;
		s = s.trim();
		// After trimming, one matching pair of double or single quotes is removed and the result
		// is trimmed again, so ' cat ' becomes cat. Mismatched ends, such as a double quote at the
		// start and a single quote at the end, are kept.
		if (s.length() >= 2 && ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'")))) {
			s = s.substring(1, s.length() - 1);
		}
		return s.trim();
	}
}
