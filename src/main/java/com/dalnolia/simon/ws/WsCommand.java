package com.dalnolia.simon.ws;

/**
 * Command sent by the back office in a WsInMessage of type Command
 * (Content: {@code <CommandName>Disconnect</CommandName>}).
 */
public class WsCommand {

    public enum WsCommandType {
        /**
         * Close the web socket and reopen it later.
         */
        Disconnect
    }

    private final WsCommandType mCommandName;

    public WsCommand(WsCommandType commandName) {
        mCommandName = commandName;
    }

    public WsCommandType getCommandName() {
        return mCommandName;
    }
}
