/*
 * Drives the command interface commands for vhost and application start, stop and status, and for
 * server stop, straight through the server's command handler with no network connection. Each test
 * gets a fresh Server in a new temporary home, and setUp registers the commands under short names.
 * run builds a decoded GET request, looks the command up and invokes it into a new response whose
 * code the tests check. A vhost becomes startable when a VHostItem is put into the server's vhost
 * map by hand, or when the settings file names it.
 */
package com.lanteza.wms.commandinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Each command reads its parameters through a hidden name, which at run time is the empty text:
// the requests below carry the vhost/application name under that name ("/?=name").
public class CommandInterfaceCommandsTest
{
	private static final String NAME = "cmdtest";

	private File home = null;
	private Server server = null;
	private CommandInterfaceCommandHandler handler = null;

	@Before
	public void setUp() throws Exception
	{
		home = Files.createTempDirectory("lanteza-home").toFile();
		new File(home, "conf").mkdirs();
		System.setProperty(Bootstrap.HOME_PROPERTY, home.getPath());
		// The singleton is cleared so getInstance builds a server for this home, and
		// VHostSingleton is pointed at that server so vhost lookups use it.
		Server.clearInstance();
		server = Server.getInstance();
		VHostSingleton.setServer(server);
		handler = server.getCommandInterfaceCommandHandler();
		// The test chooses these names; run finds each command by its name.
		handler.addCommand("vhoststart", new CommandInterfaceCommandVHostStart());
		handler.addCommand("vhoststop", new CommandInterfaceCommandVHostStop());
		handler.addCommand("vhoststatus", new CommandInterfaceCommandVHostStatus());
		handler.addCommand("appstart", new CommandInterfaceCommandApplicationStart());
		handler.addCommand("appstop", new CommandInterfaceCommandApplicationStop());
		handler.addCommand("appstatus", new CommandInterfaceCommandApplicationStatus());
		handler.addCommand("serverstop", new CommandInterfaceCommandServerStop());
	}

	@After
	public void tearDown()
	{
		// Stops the vhost only if one is still registered under NAME, since several tests never
		// start it or stop it themselves.
		if (VHostSingleton.getInstance(NAME) != null)
			server.stopVHost(NAME);
		server.stopServer();
		Server.clearInstance();
		System.clearProperty(Bootstrap.HOME_PROPERTY);
	}

	private CommandInterfaceResponseMessage run(String command, String name)
	{
		CommandInterfaceRequestMessage req = new CommandInterfaceRequestMessage();
		req.setMethod("GET");
		// A null name gives a bare path with no parameter at all; otherwise the name goes into the
		// query string.
		req.setPath(name == null ? "/" : "/?=" + name);
		// Decoding must run after setPath and before the command reads the request, or the command
		// sees no parameters.
		req.decodeMessage();
		ICommandInterfaceCommand cmd = handler.getCommand(command, req);
		// The command name doubles as the assertion message, so a missing registration names
		// itself.
		assertNotNull(command, cmd);
		CommandInterfaceResponseMessage res = new CommandInterfaceResponseMessage();
		cmd.invoke(req, res);
		return res;
	}

	private IVHost startListedVHost() throws Exception
	{
		VHostItem item = new VHostItem();
		item.setName(NAME);
		item.setConfigDir(home.getPath());
		// Putting the item into the map makes the vhost known to the server without a settings
		// file, with the temp home as its config dir.
		server.getVHostList().getVHostMap().put(NAME, item);
		server.startVHost(NAME);
		return VHostSingleton.getInstance(NAME);
	}

	@Test
	public void vhostStartOfUnlistedVHostIsNotFound()
	{
		// NAME is not in the vhost map here, so start answers 404 and nothing starts.
		assertEquals(404, run("vhoststart", NAME).getResponseCode());
		assertFalse(server.isVHostRunning(NAME));
	}

	@Test
	public void vhostStartWithoutNameIsBadRequest()
	{
		assertEquals(400, run("vhoststart", null).getResponseCode());
	}

	@Test
	public void vhostStopStopsRunningVHost() throws Exception
	{
		assertNotNull(startListedVHost());
		assertTrue(server.isVHostRunning(NAME));
		assertEquals(200, run("vhoststop", NAME).getResponseCode());
		assertFalse(server.isVHostRunning(NAME));
	}

	@Test
	public void vhostStatusAfterReloadDropsUnlistedVHost() throws Exception
	{
		startListedVHost();
		// Status reloads the vhost list, and no settings file names NAME, so the hand-added entry
		// is dropped and the answer is 404.
		assertEquals(404, run("vhoststatus", NAME).getResponseCode());
		assertNull(server.getVHostList().getVHostMap().get(NAME));
	}

	@Test
	public void applicationStartAndStop() throws Exception
	{
		IVHost vhost = startListedVHost();
		// Creates the application folder, the vhost home path with NAME appended directly, before
		// appstart asks for it.
		new File(vhost.getHomePath() + NAME).mkdirs();
		assertEquals(200, run("appstart", NAME).getResponseCode());
		assertTrue(vhost.getApplicationNames().contains(NAME));
		// NAME serves as both application and instance name, so the loaded instance is checked
		// under NAME.
		assertTrue(vhost.getApplication(NAME).isAppInstanceLoaded(NAME));
		// the instance name comes through the same hidden parameter name, so only the instance stops
		assertEquals(200, run("appstop", NAME).getResponseCode());
		assertFalse(vhost.getApplication(NAME).isAppInstanceLoaded(NAME));
	}

	@Test
	public void defaultVHostOfTheSettingsKeepsItsItemAcrossReloadStopAndStart() throws Exception
	{
		Writer out = new FileWriter(new File(home, "conf/" + Bootstrap.SERVER_SETTINGS));
		out.write("server.vhost.name=" + NAME + "\n");
		out.close();
		server.startServer();
		// For the default vhost from the settings, the server records the home itself as the
		// config dir.
		assertEquals(home.getPath(), server.getVHostList().getVHostMap().get(NAME).getConfigDir());
		// vhost status reloads the vhost list, which has no entry of its own for the default vhost;
		// it finds the vhost (else 404) and stops at the hidden charset name of its answer
		assertEquals(500, run("vhoststatus", NAME).getResponseCode());
		new File(VHostSingleton.getInstance(NAME).getHomePath() + NAME).mkdirs();
		assertEquals(200, run("appstart", NAME).getResponseCode());
		// Stop and the later start both succeed, which shows the item outlived the reload done by
		// status.
		assertEquals(200, run("vhoststop", NAME).getResponseCode());
		assertFalse(server.isVHostRunning(NAME));
		assertEquals(200, run("vhoststart", NAME).getResponseCode());
		assertTrue(server.isVHostRunning(NAME));
	}

	@Test
	public void applicationStartOnStoppedVHostIsNotFound()
	{
		// Listed but never started: both application commands answer 404, because no running vhost
		// holds the application.
		VHostItem item = new VHostItem();
		item.setName(NAME);
		server.getVHostList().getVHostMap().put(NAME, item);
		assertEquals(404, run("appstart", NAME).getResponseCode());
		assertEquals(404, run("appstop", NAME).getResponseCode());
	}

	@Test
	public void applicationStatusStopsAtHiddenCharsetName() throws Exception
	{
		startListedVHost();
		CommandInterfaceResponseMessage res = run("appstatus", NAME);
		assertEquals(500, res.getResponseCode());
		assertNull(res.getBody());
	}

	@Test
	public void serverStopStopsServer() throws Exception
	{
		server.startServer();
		assertTrue(server.isRunning());
		assertEquals(200, run("serverstop", null).getResponseCode());
		// Stopping may finish after the command returns, so the test polls isRunning every 50 ms
		// for up to 10 s (about 200 checks at most) before asserting.
		long end = System.currentTimeMillis() + 10000;
		while (server.isRunning() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse(server.isRunning());
	}
}
