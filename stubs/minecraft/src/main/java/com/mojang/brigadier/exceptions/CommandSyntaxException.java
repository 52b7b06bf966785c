// Stand-in for Mojang's brigadier library (CommandSyntaxException): a command that could not be parsed or run, with where it stopped.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private final SimpleCommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(SimpleCommandExceptionType type, Message message, String input, int cursor) {
        // Stack traces are always off here; brigadier keeps them unless its global switch turns
        // them off.
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public SimpleCommandExceptionType getType() { return type; }
    public Message getRawMessage() { return message; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        // Brigadier shows at most ten characters before the cursor, with "..." when more precede
        // and a "<--[HERE]" marker; this stub appends the whole input.
        return input == null || cursor < 0 ? message.getString() : message.getString() + " at position " + cursor + ": " + input;
    }

    /** The errors brigadier itself raises (only those the code and the stand-in use). */
    public static final class BuiltInExceptions {
        private final SimpleCommandExceptionType unknownCommand = new SimpleCommandExceptionType(() -> "Unknown command");
        private final SimpleCommandExceptionType unknownArgument = new SimpleCommandExceptionType(() -> "Incorrect argument for command");
        private final SimpleCommandExceptionType expectedSeparator = new SimpleCommandExceptionType(() -> "Expected whitespace to end one argument, but found trailing data");
        private final SimpleCommandExceptionType invalidInt = new SimpleCommandExceptionType(() -> "Invalid integer");
        private final SimpleCommandExceptionType tooLow = new SimpleCommandExceptionType(() -> "Integer too low");
        private final SimpleCommandExceptionType tooHigh = new SimpleCommandExceptionType(() -> "Integer too high");
        private final SimpleCommandExceptionType startOfQuote = new SimpleCommandExceptionType(() -> "Expected quote to start a string");
        private final SimpleCommandExceptionType endOfQuote = new SimpleCommandExceptionType(() -> "Unclosed quoted string");

        public SimpleCommandExceptionType dispatcherUnknownCommand() { return unknownCommand; }
        public SimpleCommandExceptionType dispatcherUnknownArgument() { return unknownArgument; }
        public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return expectedSeparator; }
        public SimpleCommandExceptionType readerInvalidInt() { return invalidInt; }
        public SimpleCommandExceptionType integerTooLow() { return tooLow; }
        public SimpleCommandExceptionType integerTooHigh() { return tooHigh; }
        public SimpleCommandExceptionType readerExpectedStartOfQuote() { return startOfQuote; }
        public SimpleCommandExceptionType readerExpectedEndOfQuote() { return endOfQuote; }
    }
}
