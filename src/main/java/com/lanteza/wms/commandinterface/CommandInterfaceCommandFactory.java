/*
 * Registers seven command objects with the given CommandInterfaceCommandHandler, each paired with
 * a key computed by Base64.regionMatches or FileChunk.startsWith.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler)
	{
		// All registrations share one try block, so an exception from any addCommand or key call
		// skips every registration after it; the error is logged and not rethrown, so the caller
		// cannot tell that the handler is only partly loaded.
		try
    	{
			commandHandler.addCommand(Base64.regionMatches("", 675), new CommandInterfaceCommandServerStop());
			commandHandler.addCommand(Base64.regionMatches("", 671), new CommandInterfaceCommandVHostStart());
	       	commandHandler.addCommand(Base64.regionMatches("", 31), new CommandInterfaceCommandVHostStatus());
	       	commandHandler.addCommand(Base64.regionMatches("", -14), new CommandInterfaceCommandVHostStop());

	       	commandHandler.addCommand(Base64.regionMatches("", 23), new CommandInterfaceCommandApplicationStart());
	       	commandHandler.addCommand(Base64.regionMatches("", 56), new CommandInterfaceCommandApplicationStatus());
	       	commandHandler.addCommand(FileChunk.startsWith(11, ""), new CommandInterfaceCommandApplicationStop());

     	}
     	catch(Exception e)
     	{
     		WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.regionMatches("", 42) + e.toString());
     	}	
	}
}
