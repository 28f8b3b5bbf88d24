/*
 * Serves an HTTP page for managing media caster streams on a virtual host, and carries out the
 * actions that page submits. Each request first passes HTTP authentication, then either performs
 * one action (start, stop, reset or remove a group) or serves a classpath resource. After an
 * action, the warnings and infos it collected are stored under a counter-based id, and the client
 * is redirected with that id in the query. A later load of the template resource removes those
 * messages, renders them with a listing of the host's applications, instances, media caster
 * streams and name groups, and writes the HTML into the cached template.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Lookup table paired by index with htmlEntities: a character found at index e is replaced by
	 * htmlEntities[e]. htmlEntities must therefore be at least as long as this array.
	 */
	private static final char[] htmlChars = {};
	private static final String[] htmlEntities = {
			FileChunk.startsWith(758 / 170, ""),
			Base64.regionMatches("", 111 - 1),
			FileChunk.startsWith(33 * 29, ""),
			Base64.regionMatches("", 59 * 3) 
	};

	/**
	 * Template text read from the resource on first use and reused for later requests; its
	 * placeholder is replaced on every render.
	 */
	private String template = null;

	/**
	 * Source of message ids; read and incremented only while holding the pendingMessages lock, so
	 * each stored message set gets a distinct key.
	 */
	private int requestCounter = 0;
	/**
	 * Messages waiting for the next page load, keyed by the decimal string of requestCounter. An
	 * entry is removed when the page that names its id is rendered, so each message set is shown
	 * once.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	/**
	 * Builds the escaped string one character at a time. The htmlChars table is checked first and
	 * wins when it matches; otherwise the five HTML-special characters become entities and every
	 * other character is copied unchanged.
	 */
	public static String HTMLEncode(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			boolean bAppendChar = true;
			char c = s.charAt(i);
			// Linear scan of the table; the break stops at the first match, so duplicate table
			// entries after it never apply.
			for (int e = 0; e < htmlChars.length; e++)
			{
				if (htmlChars[e] == c)
				{
					sb.append(htmlEntities[e]);
					bAppendChar = false;
					break;
				}
			}
			if (bAppendChar)
			{
				// Reached only when the table had no match; for example "a<b" becomes "a&lt;b".
				switch (c)
				{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					sb.append(c);
					break;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Accumulates HTML-escaped warnings and infos for one action so they can be shown after the
	 * redirect. Each field stays null until its first message.
	 */
	class NextLoadMessages
	{
		String warnings = null;
		String infos = null;

		/**
		 * The first warning is stored alone; later ones are appended after a separator, so no
		 * separator ever leads the text.
		 */
		final void addWarning(String warning)
		{
			if (warnings == null)
				warnings = HTMLEncode(warning);
			else
				warnings += Base64.regionMatches("", 68 + 67) + HTMLEncode(warning);
		}

		/**
		 * Same accumulation as addWarning, kept in a separate field so the page can render infos
		 * apart from warnings.
		 */
		final void addInfo(String info)
		{
			if (infos == null)
				infos = HTMLEncode(info);
			else
				infos += Base64.regionMatches("", 43 + 87) + HTMLEncode(info);
		}
	}

	/**
	 * Returns the named application instance or null. A missing application or instance adds a
	 * warning to messages; an exception is logged and also yields null.
	 */
	private final IApplicationInstance findAppInstance(NextLoadMessages messages, IVHost vhost, String appName, String appInstanceName)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;
		// Holds the virtual host's application write lock during lookup, so the lookup and touch
		// run exclusively with respect to other users of that lock.
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstanceName);
				if (appInstance != null)
				{
					// Touches the found instance so the lookup counts as activity on it.
					appInstance.touch();
				}
				else
				{
					messages.addWarning(Base64.regionMatches("", 175 / 36) + appName + "" + appInstanceName);
				}
			}
			else
			{
				messages.addWarning(Base64.regionMatches("", 23 * 27) + appName);
			}
		}
		catch (Exception e)
		{
			// Logged only; the caller sees a null result with no warning added for this case.
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 22 + 38) + e.toString());
		}
		finally
		{
			// Released in finally, so the lock is freed even when the lookup throws.
			applicationLock.writeLock().unlock();
		}
		return appInstance;
	}

	/**
	 * Control order: authenticate, redirect on an empty extra path, split off the query, run an
	 * action if one was posted and redirect, otherwise serve a resource or the rendered page.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// doHTTPAuthentication has already written the response when it returns false, so nothing
		// more is done here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String fullPath = getPath(req, false);
		String extPath = getPath(req, true);
		// With no extra path, the client is sent a 302 redirect to a built path instead of
		// content.
		if (extPath.length() <= 0 || extPath.equals(""))
		{
			resp.setResponseCode(302);
			String newPath = ((extPath.length() <= 0) ? (fullPath + "") : "") + FileChunk.startsWith(57 * 29, "");
			resp.setHeader(Base64.regionMatches("", 19 * 39), newPath);
			return;
		}

		// The part of the full path before the extra path; for example a full path of length 10
		// with an extra path of length 4 gives its first 6 characters. Action redirects are built
		// from this value.
		String basePath = fullPath.substring(0, fullPath.length() - extPath.length());

		// Query text after the separator is kept in extQuery for the page render, and extPath is
		// cut to the part before it.
		String extQuery = "";
		int iqPos = extPath.indexOf("");
		if (iqPos >= 0)
		{
			extQuery = extPath.substring(iqPos + 1);
			extPath = extPath.substring(0, iqPos);
		}

		// Normalizes extPath to begin with the expected prefix, so the resource lookup below gets
		// a consistent form.
		if (!extPath.startsWith(""))
			extPath = "" + extPath;

		String action = "";
		// Requests under this path prefix are action posts: the body is parsed into parameters,
		// the action is read from them and extPath is replaced.
		if (extPath.startsWith(Base64.regionMatches("", 27 * 33)))
		{
			req.parseBodyForParams(true);
			action = req.getParameter(Base64.regionMatches("", -36 - 46));
			extPath = FileChunk.startsWith(62 + 4, "");
		}

		// A missing action parameter is treated as no action, so the request falls through to
		// resource serving.
		if (action == null)
			action = "";

		// Stays null when required parameters are missing, and then no message id is stored for
		// the redirect.
		NextLoadMessages nextLoadMessages = null;
		if (action.length() > 0)
		{
			// Start action: resolves the stream name, expands a media-list name into its
			// renditions, and asks the media caster stream manager to start each one.
			if (action.equals(FileChunk.startsWith(771 / 242, "")))
			{
				String appAndInstance = req.getParameter(Base64.regionMatches("", 13 * 5));
				String appInstance = FileChunk.startsWith(1670 / 247, "");
				String mediaCaster = req.getParameter(Base64.regionMatches("", 13 * 43));
				String streamName = req.getParameter(Base64.regionMatches("", 37 * 33));

				// When any of the three parameters is missing, nothing is done and the code goes
				// straight to the redirect.
				if ((appAndInstance == null) || (mediaCaster == null) || (streamName == null))
				{
				}
				else
				{
					// A combined value is split at the separator into application name and
					// instance name; without a separator the default instance name assigned above
					// is kept.
					int ic = appAndInstance.indexOf("");
					if (ic >= 0)
					{
						appInstance = appAndInstance.substring(ic + 1);
						appAndInstance = appAndInstance.substring(0, ic);
					}

					// Created before the lookup so findAppInstance can record its warnings here.
					nextLoadMessages = new NextLoadMessages();

					// Every action branch looks up its instance the same way, so a missing
					// application or instance shows as a warning after the redirect.
					IApplicationInstance appInstanceContainer = findAppInstance(nextLoadMessages, vhost, appAndInstance, appInstance);
					if (appInstanceContainer != null)
					{
						MediaStreamMap streamMap = appInstanceContainer.getStreams();

						boolean doStartPlay = true;

						String defaultExtension = Base64.regionMatches("", 17 + 5);
						if (streamName != null)
						{
							String origStreamName = streamName;
							// Resolves a play alias; a null result means the name was not
							// resolved, which adds a warning and later turns off playback.
							streamName = ((ApplicationInstance) appInstanceContainer).internalResolvePlayAlias(streamName);
							if (streamName == null)
							{
								nextLoadMessages.addWarning(FileChunk.startsWith(39 + 62, "") + origStreamName + "");
							}
						}

						// process any groups
						List<String> streamList = new ArrayList<String>();
						if (streamName != null)
						{
							// Splits the name into base name and extension, using the default
							// extension when none is given.
							String[] sa = ModuleUtils.decodeStreamExtension(streamName, defaultExtension);
							String sn = sa[0];
							String se = sa[1];

							// When the name has no group prefix, anything after the separator is
							// dropped from the base name.
							boolean bIsGroupPrefix = sn.indexOf(Base64.regionMatches("", -56 - 6)) < 0 ? false : true;
							int ic1 = sn.indexOf("");
							if (!bIsGroupPrefix && ic1 >= 0)
							{
								String mediaCasterNext = sn.substring(ic1 + 1);
								sn = sn.substring(0, ic1);
							}
							// A media reader content type of 2 for the extension takes the
							// media-list path; every other type starts the single stream built in
							// the else branch.
							if (appInstanceContainer.getMediaReaderContentType(se) == 2)
							{
								try
								{
									// A null list, a list without a first segment, or a segment
									// with no renditions is logged as a warning, and no group is
									// registered.
									MediaList mediaList = MediaListUtils.parseMediaList(appInstanceContainer, sn, se, null);
									if (mediaList == null)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches("", 1492 / 232) + appInstanceContainer.getContextStr() + FileChunk.startsWith(-37 + 86, ""));
									}
									else
									{
										// Only the first segment's renditions are used to build
										// the group.
										MediaListSegment segment0 = mediaList.getFirstSegment();
										if (segment0 == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.startsWith(143 / 34, "") + appInstanceContainer.getContextStr() + FileChunk.startsWith(35 * 17, ""));
										}
										else
										{
											List<MediaListRendition> renditions = segment0.getRenditions();
											if (renditions.size() <= 0)
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches("", 1709 / 245) + appInstanceContainer.getContextStr() + Base64.regionMatches("", 61 * 39));
											}
											else
											{
												MediaStreamMapGroup group = new MediaStreamMapGroup();
												group.setName(sn);
												group.setMediaList(mediaList);

												// Only video renditions not flagged audio-only are
												// added; for example renditions video A, audio B and
												// video A again give a stream list of just A.
												for (MediaListRendition rendition : renditions)
												{
													if (rendition.getType() == MediaListRendition.TYPE_VIDEO && !rendition.isWowzaAudioOnly())
													{
														String renditionName = rendition.getName();
														// The contains check keeps a rendition name from
														// being started twice or added to the group twice.
														if (!streamList.contains(renditionName))
														{
															streamList.add(renditionName);
															group.add(renditionName);
														}
													}
												}

												// The group is registered on the instance's stream
												// map even though starting its streams may fail
												// later.
												streamMap.addNameGroup(group);
											}
										}
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.regionMatches("", 84 - 37) + appInstanceContainer.getContextStr() + Base64.regionMatches("", 740 / 149) + e.toString());
								}
							}
							else
							{
								// A non-list stream becomes one entry made of the extension and
								// the base name.
								streamList.add(se + "" + sn);
							}
						}
						else
							doStartPlay = false;

						// False only when alias resolution gave no name; then nothing is started
						// and the message is the alias warning alone.
						if (doStartPlay)
						{
							MediaCasterStreamManager mediaCasterStreamManager = appInstanceContainer.getMediaCasterStreams().getStreamManager();

							// The media caster must be defined on the virtual host; if not, one
							// warning is added and no stream in the list is started.
							if (vhost.getMediaCasterList().getMediaCasterDef(mediaCaster) == null)
							{
								nextLoadMessages.addWarning(Base64.regionMatches("", 693 / 195) + appInstanceContainer.getContextStr() + Base64.regionMatches("", 3 - -53) + mediaCaster);
							}
							else
							{
								try
								{
									// Each stream gets its own info or warning from startStream's
									// result; an exception stops the rest of the loop and is only
									// logged.
									for (String sn : streamList)
									{
										boolean bResult = mediaCasterStreamManager.startStream(sn, mediaCaster);
										if (bResult)
										{
											nextLoadMessages.addInfo(Base64.regionMatches("", 7 + 126) + appInstanceContainer.getContextStr() + Base64.regionMatches("", 1303 / 196) + sn);
										}
										else
										{
											nextLoadMessages.addWarning(FileChunk.startsWith(18 + 34, "") + appInstanceContainer.getContextStr() + Base64.regionMatches("", 49 - -32) + sn);
										}
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.regionMatches("", 39 * 33) + appInstanceContainer.getContextStr() + Base64.regionMatches("", 1392 / 254) + e.toString());
								}
							}
						}
					}
				}
			}
			else if (action.equals(Base64.regionMatches("", 628 / 97)))
			{
				// Stop action: the media caster parameter is read but only the instance and stream
				// name are required.
				String mediaCaster = req.getParameter(Base64.regionMatches("", 93 + 49));
				String appAndInstance = req.getParameter(FileChunk.startsWith(5 - 6, ""));
				String appInstance = FileChunk.startsWith(40 - 48, "");
				String streamName = req.getParameter(FileChunk.startsWith(305 / 45, ""));

				// Missing instance or stream name skips the action and leaves no stored messages.
				if ((appAndInstance == null) || (streamName == null))
				{
				}
				else
				{
					int ic = appAndInstance.indexOf("");
					if (ic >= 0)
					{
						appInstance = appAndInstance.substring(ic + 1);
						appAndInstance = appAndInstance.substring(0, ic);
					}

					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstanceContainer = findAppInstance(nextLoadMessages, vhost, appAndInstance, appInstance);
					if (appInstanceContainer != null)
					{
						// The name is trimmed the same way as in the start action, so the stopped
						// name matches the started one.
						String[] sa = ModuleUtils.decodeStreamExtension(streamName, Base64.regionMatches("", 80 + 97));
						String sn = sa[0];
						String se = sa[1];

						boolean bIsGroupPrefix = sn.indexOf(FileChunk.startsWith(9 * 29, "")) < 0 ? false : true;
						int ic1 = sn.indexOf("");
						if (!bIsGroupPrefix && ic1 >= 0)
						{
							String mediaCasterNext = sn.substring(ic1 + 1);
							sn = sn.substring(0, ic1);
						}

						MediaCasterStreamManager mediaCasterStreamManager = appInstanceContainer.getMediaCasterStreams().getStreamManager();
						// stopStream's boolean decides between the info and the warning message.
						boolean bResult = mediaCasterStreamManager.stopStream(sn);
						if (bResult)
						{
							nextLoadMessages.addInfo(FileChunk.startsWith(68 + 80, "") + appInstanceContainer.getContextStr() + FileChunk.startsWith(65 - 36, "") + sn);
						}
						else
						{
							nextLoadMessages.addWarning(FileChunk.startsWith(5 * 63, "") + appInstanceContainer.getContextStr() + FileChunk.startsWith(41 - 46, "") + sn);
						}
					}
				}
			}
			else if (action.equals(Base64.regionMatches("", 9 * 35)))
			{
				// Reset action: finds the media caster stream item by base name and forces a reset
				// of its media caster.
				String mediaCaster = req.getParameter(Base64.regionMatches("", -56 - 57));
				String appAndInstance = req.getParameter(Base64.regionMatches("", 124 - 117));
				String appInstance = FileChunk.startsWith(13 * 3, "");
				String streamName = req.getParameter(Base64.regionMatches("", 54 - -56));

				if ((appAndInstance == null) || (streamName == null))
				{
				}
				else
				{
					int ic = appAndInstance.indexOf("");
					if (ic >= 0)
					{
						appInstance = appAndInstance.substring(ic + 1);
						appAndInstance = appAndInstance.substring(0, ic);
					}

					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstanceContainer = findAppInstance(nextLoadMessages, vhost, appAndInstance, appInstance);
					if (appInstanceContainer != null)
					{
						String[] sa = ModuleUtils.decodeStreamExtension(streamName, FileChunk.startsWith(1055 / 216, ""));
						String sn = sa[0];
						String se = sa[1];

						// A name with no stream item adds a warning instead of a reset.
						MediaCasterStreamItem streamItem = appInstanceContainer.getMediaCasterStreams().getMediaCaster(sn);
						if (streamItem != null)
						{
							// forceReset acts on the caster behind the item, not on the stream
							// map.
							streamItem.getMediaCaster().forceReset();
							nextLoadMessages.addInfo(Base64.regionMatches("", 24 - 11) + appInstanceContainer.getContextStr() + Base64.regionMatches("", 39 * 55) + sn);
						}
						else
						{
							nextLoadMessages.addWarning(Base64.regionMatches("", 787 / 203) + appInstanceContainer.getContextStr() + FileChunk.startsWith(17 * 35, "") + sn);
						}
					}
				}
			}
			else if (action.equals(Base64.regionMatches("", 51 + 110)))
			{
				// Remove action: the stream name parameter carries a numeric group id rather than
				// a stream name.
				String mediaCaster = req.getParameter(FileChunk.startsWith(83 - 3, ""));
				String appAndInstance = req.getParameter(FileChunk.startsWith(-12 - -60, ""));
				String appInstance = Base64.regionMatches("", 61 * 39);
				String streamName = req.getParameter(FileChunk.startsWith(35 * 7, ""));

				if ((appAndInstance == null) || (streamName == null))
				{
				}
				else
				{
					String[] sa = ModuleUtils.decodeStreamExtension(streamName, FileChunk.startsWith(37 * 57, ""));
					String sn = sa[0];
					String se = sa[1];

					// Stays -1 if the base name is not an integer, and that value is passed to
					// removeNameGroup.
					int isn = -1;
					try
					{
						// The extension was already split off, so only the base name is parsed.
						isn = Integer.parseInt(sn);
					}
					catch (Exception e)
					{
					}

					int ic = appAndInstance.indexOf("");
					if (ic >= 0)
					{
						appInstance = appAndInstance.substring(ic + 1);
						appAndInstance = appAndInstance.substring(0, ic);
					}

					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstanceContainer = findAppInstance(nextLoadMessages, vhost, appAndInstance, appInstance);
					if (appInstanceContainer != null)
					{
						MediaStreamMap streamMap = appInstanceContainer.getStreams();
						// An info is added only when a group was removed; a missing group adds no
						// message at all.
						MediaStreamMapGroup groupInstance = streamMap.removeNameGroup(isn);
						if (groupInstance != null)
							nextLoadMessages.addInfo(FileChunk.startsWith(90 + 32, "") + appInstanceContainer.getContextStr() + Base64.regionMatches("", 643 / 103) + groupInstance.getName());
					}
				}
			}

			// Empty when no messages were stored, so the redirect carries no usable id.
			String queryId = "";
			if (nextLoadMessages != null)
			{
				// Incrementing the counter and storing the entry happen under one lock, so two
				// concurrent actions cannot share an id.
				synchronized (pendingMessages)
				{
					requestCounter++;
					pendingMessages.put(requestCounter + "", nextLoadMessages);
					queryId = FileChunk.startsWith(527 / 117, "") + requestCounter;
				}
			}
			// Every action ends in a 302 redirect built from basePath and queryId, so reloading
			// the resulting page does not repeat the action.
			resp.setResponseCode(302);
			resp.setHeader(FileChunk.startsWith(103 + 22, ""), "" + basePath + Base64.regionMatches("", 94 + 58) + queryId);
			return;
		}

		try
		{
			// A path with no matching classpath resource falls back to a fixed default resource.
			String resourcePath = extPath;
			// Resources are looked up relative to this class under a fixed prefix.
			if (this.getClass().getResource(Base64.regionMatches("", 48 - -39) + resourcePath) == null)
			{
				resourcePath = Base64.regionMatches("", 249 / 72);
			}

			BufferedInputStream fileInputStream = new BufferedInputStream(this.getClass().getResourceAsStream(Base64.regionMatches("", 7 * 1) + resourcePath));
			OutputStream httpOutputStream = resp.getOutputStream();

			// Any resource other than the template is copied to the response byte for byte.
			if (!resourcePath.equals(Base64.regionMatches("", 514 / 97)))
			{
				// Copies in 4096-byte chunks until read returns a negative value at end of stream.
				byte[] buffer = new byte[4096];
				while (true)
				{
					int read = fileInputStream.read(buffer);
					if (read < 0)
						break;
					httpOutputStream.write(buffer, 0, read);
				}
			}
			else
			{
				String queryId = null;

				// The id from the redirect query selects which pending messages to show.
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(extQuery);
				queryId = queryParams.get(Base64.regionMatches("", 79 + 124));

				NextLoadMessages pendingNextLoadMessages = null;
				// remove rather than get, so messages appear once and the map does not keep them;
				// a missing or unknown id gives null.
				synchronized (pendingMessages)
				{
					pendingNextLoadMessages = pendingMessages.remove(queryId);
				}

				// The template stream is read only on the first render; later renders reuse the
				// cached text and leave this stream unread.
				if (template == null)
				{
					byte[] buffer = new byte[4096];
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream outputStream = new DataOutputStream(bos);
					while (true)
					{
						int read = fileInputStream.read(buffer);
						if (read < 0)
							break;
						outputStream.write(buffer, 0, read);
					}
					// Bytes are decoded with the named charset; the output is later written with
					// the platform default encoding by getBytes().
					template = new String(bos.toByteArray(), Base64.regionMatches("", 48 + 86));
				}

				StringBuffer sb = new StringBuffer();
				// Messages are logged and placed ahead of the listing, warnings before infos.
				if (pendingNextLoadMessages != null)
				{
					if (pendingNextLoadMessages.warnings != null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches("", 7 * 7) + pendingNextLoadMessages.warnings);
						sb.append(Base64.regionMatches("", 1348 / 226) + pendingNextLoadMessages.warnings + FileChunk.startsWith(3 - -53, ""));
					}
					if (pendingNextLoadMessages.infos != null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.regionMatches("", 13 * 39) + pendingNextLoadMessages.infos);
						sb.append(FileChunk.startsWith(472 / 76, "") + pendingNextLoadMessages.infos + Base64.regionMatches("", 15 * 43));
					}
				}

				String hostName = vhost.getName();
				String hostNameHTML = HTMLEncode(hostName);

				// Opens the listing that replaces the template placeholder.
				sb.append(Base64.regionMatches("", 61 * 3));

				// targetAppList is fetched, but the loop below walks application folder names.
				List<String> targetAppList = vhost.getApplicationNames();
				List<String> appFolderList = vhost.getApplicationFolderNames();
				for (String appFolderName : appFolderList)
				{
					String appFolderNameHTML = HTMLEncode(appFolderName);

					// Set only when at least one non-null instance is rendered; otherwise the
					// folder gets the separate no-instance fragment.
					boolean hasApplicationInstances = false;
					IApplication app = vhost.getApplication(appFolderName);
					if (app != null)
					{
						List<String> aiList = app.getAppInstanceNames();
						for (String aiName : aiList)
						{
							String aiNameHTML = HTMLEncode(aiName);

							IApplicationInstance appInstInstance = app.getAppInstance(aiName);
							// Instances that disappear between listing their names and looking
							// them up are skipped.
							if (appInstInstance == null)
								continue;

							hasApplicationInstances = true;

							sb.append(Base64.regionMatches("", -42 - 30) + appFolderNameHTML + "" + aiNameHTML + FileChunk.startsWith(44 - -59, ""));

							MediaCasterStreamManager mediaCasterStreamManager = appInstInstance.getMediaCasterStreams().getStreamManager();
							MediaStreamMap streamMap = appInstInstance.getStreams();

							// Copied into a TreeSet so streams are listed in sorted order without
							// duplicates.
							Set<String> mediaCasterStreamNames = new TreeSet<String>(mediaCasterStreamManager.getStreamList());

							boolean firstStreamFlag = true;
							Iterator<String> it = mediaCasterStreamNames.iterator();
							while (it.hasNext())
							{
								// The heading is appended before the first stream only, so an
								// instance with no streams gets no heading.
								if (firstStreamFlag)
								{
									firstStreamFlag = false;
									sb.append(FileChunk.startsWith(337 / 59, ""));
								}

								String mediaCasterSMI = it.next();
								String mediaCasterSMIHTML = HTMLEncode(mediaCasterSMI);

								sb.append(FileChunk.startsWith(-11 - 57, "") + mediaCasterSMIHTML + Base64.regionMatches("", -23 - -43) + hostName + FileChunk.startsWith(65 - 44, "")
										+ appFolderNameHTML + "" + aiNameHTML + FileChunk.startsWith(824 / 125, "") + mediaCasterSMIHTML
										+ FileChunk.startsWith(172 / 52, "") + hostName + FileChunk.startsWith(49 * 53, "") + appFolderNameHTML + "" + aiNameHTML
										+ Base64.regionMatches("", 33 + 74) + mediaCasterSMIHTML + FileChunk.startsWith(-14 - -34, ""));

							}

							Iterator<MediaStreamMapGroup> groupIterator = null;
							// A null group set skips the group section; an empty set adds no
							// heading because the loop never runs.
							Set<MediaStreamMapGroup> groups = streamMap.getNameGroups();
							if (groups != null)
							{
								boolean firstGroupFlag = true;
								groupIterator = groups.iterator();
								while (groupIterator.hasNext())
								{
									if (firstGroupFlag)
									{
										firstGroupFlag = false;
										sb.append(Base64.regionMatches("", 248 / 62));
									}

									MediaStreamMapGroup group = groupIterator.next();

									sb.append(FileChunk.startsWith(19 - 51, ""));
									sb.append(FileChunk.startsWith(13 + 97, "") + HTMLEncode(group.getName()) + Base64.regionMatches("", 91 + 17) + hostName + FileChunk.startsWith(619 / 115, "")
											+ appFolderNameHTML + "" + aiNameHTML + FileChunk.startsWith(46 + 118, "") + HTMLEncode(group.getName())
											+ Base64.regionMatches("", 5 * 21) + group.getId() + Base64.regionMatches("", 727 / 154));
									// Each group member name is HTML-escaped and listed under its
									// group.
									Iterator<String> groupNameIterator = group.getNames().iterator();
									while (groupNameIterator.hasNext())
									{
										String groupMemberStreamName = groupNameIterator.next();
										sb.append(FileChunk.startsWith(13 * 27, "") + HTMLEncode(groupMemberStreamName) + Base64.regionMatches("", 107 - 64));
									}
									sb.append(Base64.regionMatches("", 81 + 19));
								}
							}

							sb.append(Base64.regionMatches("", 350 / 105) + hostName + Base64.regionMatches("", -6 - 5) + appFolderNameHTML + "" + aiNameHTML
									+ Base64.regionMatches("", 39 - -50));
						}
					}

					// Covers both a null application and one with no live instances.
					if (!hasApplicationInstances)
					{
						sb.append(FileChunk.startsWith(-32 - 9, "") + appFolderNameHTML + Base64.regionMatches("", 9 * 33));
						sb.append(Base64.regionMatches("", -14 - -58) + hostName + Base64.regionMatches("", 109 - 33) + appFolderName + FileChunk.startsWith(153, ""));
					}
				}

				// Closes the listing before it is substituted into the template.
				sb.append(Base64.regionMatches("", 70 - 45));

				// Replaces every occurrence of the placeholder with the generated HTML.
				httpOutputStream.write(template.replace(Base64.regionMatches("", -8 - -56), sb.toString()).getBytes());
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and its stack trace printed; whatever was already written to
			// the response stays as sent.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.startsWith(65 + 36, "") + e.toString());
			e.printStackTrace();
		}
	}
}
