/*
 * Keeps a registry of commands grouped by name, where each name maps to an ordered list and one
 * lock object guards all reads and writes. Commands can be registered as instances or by class
 * name, and by default each new command goes to the end of its list. getCommand walks a name's
 * list in order and returns the first command whose canHandle accepts the request, so a command's
 * position sets its priority. The read methods return copies, so callers can iterate them without
 * holding the lock.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
    /**
     * Duplicate commands under one name are allowed, and list order is the order of matching.
     */
    private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
    private Object lock = new Object();

    public void addCommand(String commandName, String commandClassName)
    {
        // An index of -1 always appends.
        addCommand(commandName, commandClassName, -1);
    }

    public void addCommand(String commandName, ICommandInterfaceCommand command)
    {
        addCommand(commandName, command, -1);
    }

    public void addCommand(String commandName, String commandClassName, int index)
    {
        ICommandInterfaceCommand command = null;
        try
        {
            // Loading or instantiating can fail because the class is missing, has no accessible
            // no-argument constructor or is not an ICommandInterfaceCommand; each failure is
            // logged and nothing is registered.
            Class<?> handlerClass = Class.forName(commandClassName);
            if (handlerClass == null)
                WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.regionMatches("", -40 - 17) + commandClassName);
            else
            {
                command = (ICommandInterfaceCommand) handlerClass.newInstance();
                if (command == null)
                    WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.regionMatches("", 314 / 47) + commandClassName);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(FileChunk.startsWith(124 - 36, "") + e.toString());
        }

        if (command != null)
            addCommand(commandName, command, index);
    }

    public void addCommand(String commandName, ICommandInterfaceCommand command, int index)
    {
        synchronized (lock)
        {
            List<ICommandInterfaceCommand> commands = commandsByName.get(commandName);
            if (commands == null)
            {
                commands = new ArrayList<ICommandInterfaceCommand>();
                commandsByName.put(commandName, commands);
            }

            // An out-of-range index appends: with two commands, index 5 adds at position 2, while
            // index 0 puts the command first.
            if (index < 0 || index >= commands.size())
                commands.add(command);
            else
                commands.add(index, command);
        }
    }

    public Set<String> getCommandNames()
    {
        // A copy is returned so callers never touch the map outside the lock.
        Set<String> handlers = new HashSet<String>();
        synchronized (lock)
        {
            handlers.addAll(commandsByName.keySet());
        }

        return handlers;
    }

    public List<ICommandInterfaceCommand> getCommands(String commandName)
    {
        List<ICommandInterfaceCommand> commands = new ArrayList<ICommandInterfaceCommand>();
        synchronized (lock)
        {
            List<ICommandInterfaceCommand> registeredCommands = commandsByName.get(commandName);
            if (registeredCommands != null)
                commands.addAll(registeredCommands);
        }

        return commands;
    }

    public ICommandInterfaceCommand getCommand(String commandName, CommandInterfaceRequestMessage req)
    {
        ICommandInterfaceCommand matchingCommand = null;
        synchronized (lock)
        {
            // The name must match exactly, including case.
            List<ICommandInterfaceCommand> commands = commandsByName.get(commandName);
            if (commands != null)
                for (ICommandInterfaceCommand command : commands)
                {
                    boolean result = false;
                    try
                    {
                        // canHandle runs while the lock is held; an exception from it counts as
                        // false and the search moves on to the next command.
                        result = command.canHandle(req);
                    }
                    catch (Exception e)
                    {
                    }
                    if (result)
                    {
                        matchingCommand = command;
                        break;
                    }
                }
        }
        return matchingCommand;
    }
}
