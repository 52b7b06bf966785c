package net.bravovan.velo.client.social;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.bravovan.velo.client.network.SocialClient;

/**
 * Registers the party command word ({@link PartyChat#commandName()}) as a client command tree:
 *
 * <pre>
 * /party            -> party-mode toggle
 * /party hello guys -> party chat, without any toggle
 * /party follow on  -> on and off: the leader asks everyone to follow
 * </pre>
 *
 * All of them land on {@link PartyChat#runLocal}.
 *
 * <p>The custom argument type refuses to match server subcommands, so those are not handled by the client
 * command. Tab completion offers party member names (with an {@code @} when the token starts with one),
 * and {@code follow} for the leader at the first word.
 */
@Environment(EnvType.CLIENT)
public final class PartyCommand {
    private PartyCommand() {}

    public static void register() {
        // The command word is read once, at registration, so a later setCommandName does not
        // rename this tree.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            dispatcher.register(ClientCmd.literal(PartyChat.commandName())
                .requires(source -> SocialClient.party() != null)
                .executes(context -> { PartyChat.runLocal(""); return 1; })
                .then(ClientCmd.argument("message", new MessageArgument())
                    .executes(context -> {
                        PartyChat.runLocal(context.getArgument("message", String.class)); return 1;
                    }))));
    }

    /** The leftover part of a party command: refuses server subcommands (see above), completes names. */
    @Environment(EnvType.CLIENT)
    private static final class MessageArgument implements ArgumentType<String> {
        @Override
        public String parse(StringReader reader) throws CommandSyntaxException {
            String text = reader.getRemaining();
            // The argument takes all the remaining input, so it must be the last node.
            reader.setCursor(reader.getTotalLength());
            String first = text.strip().split("\\s+", 2)[0];
            if (PartyChat.isServerSubcommand(first)) {
                // "/party invite ...": reported as an unknown command, so the client command doesn't take it.
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    .createWithContext(reader);
            }
            return text;
        }

        @Override
        public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context,
                                                                  SuggestionsBuilder builder) {
            String typed = builder.getRemaining();
            int space = typed.lastIndexOf(' ');
            // When there is no space, lastIndexOf gives -1, so the token is the whole remaining
            // text and the offset below is the start of the builder.
            String token = typed.substring(space + 1);
            boolean mention = token.startsWith("@");
            String prefix = (mention ? token.substring(1) : token).toLowerCase(Locale.ROOT);
            // Offer from the start of the TOKEN being typed, so "@na" completes "@name".
            SuggestionsBuilder word = builder.createOffset(builder.getStart() + space + 1);
            List<String> options = new ArrayList<>();
            // "follow" is offered only for the first word, so the leader can't complete it
            // anywhere else.
            if (space < 0 && SocialClient.isPartyLeader()) {
                options.add("follow"); // leader-only, first word only
            }
            JsonObject party = SocialClient.party();
            if (party != null && party.has("members")) {
                for (JsonElement member : party.getAsJsonArray("members")) {
                    JsonObject o = member.getAsJsonObject();
                    if (o.has("name") && !o.get("name").isJsonNull()) {
                        // When the token starts with "@", every option is prefixed with "@", so
                        // the substring(1) below strips exactly that prefix. The "follow" option
                        // would lose its "f", but it is only added when there is no space, and a
                        // mention can still happen then.
                        options.add(mention ? "@" + o.get("name").getAsString() : o.get("name").getAsString());
                    }
                }
            }
            for (String option : options) {
                String plain = (mention ? option.substring(1) : option).toLowerCase(Locale.ROOT);
                if (plain.startsWith(prefix)) word.suggest(option);
            }
            return word.buildFuture();
        }
    }
}
