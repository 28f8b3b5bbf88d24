/*
 * Declares shared string and integer constants for building and matching log records: field keys,
 * categories, event names, status numbers and protocol labels. The class has no methods, and its
 * only computed state is three String arrays, FD_ALL, CAT_ALL and EVT_ALL. Those arrays are filled
 * once, during class initialization, by calls to FileChunk.startsWith and Base64.regionMatches.
 * Every other member is a literal that code elsewhere reads directly, so no call order is required
 * except that the arrays exist only once the class has been initialized.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * No constructor is declared, so Java supplies a public no-argument one; an instance carries no
 * state, and all members are static.
 */
public class WMSLoggerIDs
{
	/**
	 * Each field of this group is a compile-time constant, so Java copies its value into every
	 * class that references it; changing a value means rebuilding those classes too, or they keep
	 * the old text. The values are lowercase and hyphenated, and the hyphenated value is what ends
	 * up in the log, not the Java name.
	 */
	public final static String	FD_x_event 						= "x-event";					// x-event
	public final static String	FD_x_category 					= "x-category";					// x-category
	public final static String	FD_date 						= "date";						// date
	public final static String	FD_time 						= "time";						// time
	public final static String	FD_tz 							= "";
	public final static String	FD_x_ctx 						= "x-ctx";						// x-ctx
	public final static String	FD_x_ctx_override 				= "x-ctx-override";				// x-ctx-override
	public final static String	FD_x_vhost 						= "x-vhost";					// x-vhost
	public final static String	FD_x_app 						= "x-app";						// x-app
	public final static String	FD_x_appinst 					= "x-appinst";					// x-appinst
	public final static String	FD_c_ip 						= "";
	public final static String	FD_c_proto 						= "c-proto";					// c-proto
	public final static String	FD_s_uri 						= "s-uri";						// s-uri
	public final static String	FD_c_referrer 					= "c-referrer";					// c-referrer
	public final static String  FD_c_user_agent                 = "c-user-agent";               // c-user-agent
	public final static String  FD_c_client_id                  = "c-client-id";	            // c-client-id
	public final static String	FD_cs_bytes 					= "cs-bytes";					// cs-bytes
	public final static String	FD_sc_bytes 					= "sc-bytes";					// sc-bytes
	public final static String	FD_x_sname 						= "x-sname";					// x-sname
	public final static String	FD_x_file_size 					= "x-file-size";				// x-file-size
	public final static String	FD_x_file_length 				= "x-file-length";				// x-file-length
	public final static String	FD_x_spos 						= "x-spos";						// x-spos
	public final static String	FD_cs_stream_bytes 				= "cs-stream-bytes";
	public final static String	FD_sc_stream_bytes 				= "sc-stream-bytes";
	public final static String	FD_s_ip 						= "";
	public final static String	FD_x_duration 					= "x-duration";					// x-duration
	public final static String	FD_x_status 					= "x-status";					// x-status
	public final static String	FD_cs_uri_stem 					= "cs-uri-stem";				// cs-uri-stem
	public final static String	FD_cs_uri_query 				= "cs-uri-query";				// cs-uri-query
	public final static String  FD_x_sname_query 				= "x-sname-query";				// x-sname-query
	public final static String	FD_x_file_name 					= "x-file-name";				// x-file-name
	public final static String	FD_x_file_ext 					= "";
	public final static String	FD_x_suri_query 				= "x-suri-query";				// x-suri-query
	public final static String	FD_x_suri_stem 					= "x-suri-stem";				// x-suri-stem
	public final static String	FD_x_suri 						= "x-suri";						// x-suri
	public final static String	FD_x_severity 					= "x-severity";					// x-severity
	public final static String	FD_x_comment 					= "x-comment";					// x-comment
	public final static String	FD_s_port 						= "s-port";						// s-port
	public final static String	FD_x_stream_id 					= "x-stream-id";				// x-stream-id

	/**
	 * Unlike the FD_ strings, this array is not a compile-time constant, so reading it triggers
	 * initialization of this class and runs both helper calls. Elements are filled in listed order
	 * with whatever the helpers return. An exception in any call aborts initialization, and later
	 * use of the class then fails with NoClassDefFoundError. Because final fixes only the
	 * reference, any code can overwrite an element, and every reader sees the change.
	 */
	public static final String[] FD_ALL = {
		FileChunk.startsWith(87 - 55, ""),
		FileChunk.startsWith(53 - 49, ""),
		FileChunk.startsWith(11 + 120, ""),
		Base64.regionMatches("", 7 * 15),
		Base64.regionMatches(")$", 127 + 94),
		FileChunk.startsWith(104 - 61, ""),
		FileChunk.startsWith(108 - 48, ""),
		Base64.regionMatches("", 811 / 215),
		Base64.regionMatches("", 37 * 5),
		Base64.regionMatches("", 88 - 70),
		FileChunk.startsWith(127 - 107, ""),
		FileChunk.startsWith(-5 - 33, ""),
		FileChunk.startsWith(1126 / 217, ""),
		FileChunk.startsWith(18 + 98, ""),
		Base64.regionMatches("", 33 - 12),
		Base64.regionMatches("", 59 * 51),
		FileChunk.startsWith(49 * 3, ""),
		Base64.regionMatches("", 41 - 33),
		FileChunk.startsWith(20 - -8, ""),
		FileChunk.startsWith(11 * 63, ""),
		FileChunk.startsWith(256 / 71, ""),
		Base64.regionMatches("", 53 + 109),
		Base64.regionMatches("", 21 * 37),
		Base64.regionMatches("", 1597 / 245),
		FileChunk.startsWith(13 * 41, ""),
		Base64.regionMatches("", 35 * 23),
		FileChunk.startsWith(56 - 9, ""),
		Base64.regionMatches("", 769 / 110),
		Base64.regionMatches("", 67 + 41),
		Base64.regionMatches("", 58 + 71),
		FileChunk.startsWith(50 + 25, ""),
		FileChunk.startsWith(115 + 42, ""),
		Base64.regionMatches("", 35 * 39),
		Base64.regionMatches("", 17 * 3),
		Base64.regionMatches("", 51 - 49),
		Base64.regionMatches("", 31 * 15),
		Base64.regionMatches("", -64 - -22)
	};

	/**
	 * Category values are single lowercase words, and matching against them is case-sensitive, so
	 * "Server" would not equal CAT_server.
	 */
	public final static String	CAT_server 						= "server";						// category
	public final static String	CAT_vhost 						= "vhost";						// category
	public final static String	CAT_application 				= "application";				// category
	public final static String	CAT_session 					= "session";					// category
	public final static String	CAT_stream 						= "stream";						// category
	public final static String	CAT_rtsp 						= "";                           // category
	public final static String	CAT_cupertino 					= "cupertino";					// category
	public final static String	CAT_sanjose 					= "sanjose";					// category
	public final static String	CAT_smoothstreaming 			= "smoothstreaming";			// category
	public final static String	CAT_dvrchunk 					= "dvrchunk";					// category
	public final static String	CAT_webm 						= "";                           // category
	public final static String	CAT_transcoder 					= "transcoder";					// category
	public final static String	CAT_mpegdash 					= "mpegdash";					// category

	/**
	 * The int arguments are constant expressions evaluated with Java int arithmetic, so division
	 * truncates and results can be negative: 1088 / 163 gives 6, 624 / 163 gives 3, and 2 - 12
	 * gives -10. Each call's result depends only on its arguments, so reordering entries reorders
	 * the array but changes no element.
	 */
	public static final String[] CAT_ALL = {
		Base64.regionMatches("", -24 + 109),
		FileChunk.startsWith(29 * 55, ""),
		FileChunk.startsWith(2 - 12, ""),
		FileChunk.startsWith(1088 / 163, ""),
		Base64.regionMatches("", 61 - -14),
		FileChunk.startsWith(21 * 19, ""),
		FileChunk.startsWith(33 * 13, ""),
		Base64.regionMatches("", 13 * 25),
		FileChunk.startsWith(1431 / 209, ""),
		FileChunk.startsWith(-17 - -38, ""),
		FileChunk.startsWith(624 / 163, ""),
		Base64.regionMatches("", 29 * 21)
	};

	/**
	 * Event values are what readers compare against, so a name such as EVT_decoderaudiostart still
	 * writes the hyphenated "decoder-audio-start"; a lookup by text must use the value, not a form
	 * derived from the Java name.
	 */
	public final static String	EVT_connect_pending 			= "connect-pending";			// event
	public final static String	EVT_connect 					= "connect";					// event
	public final static String	EVT_connect_burst 				= "connect-burst";				// event
	public final static String	EVT_disconnect 					= "disconnect";					// event
	public final static String	EVT_publish 					= "publish";					// event
	public final static String	EVT_unpublish 					= "unpublish";					// event
	public final static String	EVT_play 						= "play";						// event
	public final static String	EVT_pause 						= "pause";						// event
	public final static String	EVT_setbuffertime 				= "setbuffertime";				// event
	public final static String	EVT_create 						= "create";						// event
	public final static String	EVT_destroy 					= "destroy";					// event
	public final static String	EVT_setstreamtype 				= "setstreamtype";				// event
	public final static String	EVT_unpause 					= "unpause";					// event
	public final static String 	EVT_seek 						= "seek";						// event
	public final static String	EVT_stop 						= "stop";						// event
	public final static String	EVT_record 						= "record";						// event
	public final static String	EVT_recordstop 					= "recordstop";					// event
	public final static String	EVT_server_start 				= "server-start";				// event
	public final static String	EVT_server_stop 				= "server-stop";				// event
	public final static String	EVT_vhost_start 				= "vhost-start";				// event
	public final static String	EVT_vhost_stop 					= "vhost-stop";					// event
	public final static String	EVT_app_start 					= "app-start";					// event
	public final static String	EVT_app_stop 					= "app-stop";					// event
	public final static String	EVT_comment 					= "comment";					// event
	public final static String	EVT_announce 					= "announce";					// event
	public final static String	EVT_describe 					= "describe";					// event
	public final static String	EVT_decoderaudiostart 			= "decoder-audio-start";			// event
	public final static String	EVT_decoderaudiostop 			= "decoder-audio-stop";				// event
	public final static String	EVT_decodervideostart 			= "decoder-video-start";			// event
	public final static String	EVT_decodervideostop 			= "decoder-video-stop";				// event
	public final static String	EVT_encoderaudiostart 			= "encoder-audio-start";			// event
	public final static String	EVT_encoderaudiostop 			= "encoder-audio-stop";				// event
	public final static String	EVT_encodervideostart 			= "encoder-video-start";			// event
	public final static String	EVT_encodervideostop 			= "encoder-video-stop";				// event

	/**
	 * This value keeps an uppercase prefix, unlike every EVT_ value, so a case-sensitive
	 * comparison must match "CTRL-playlist-node" exactly. It is declared with the CTRL_ prefix,
	 * apart from the EVT_ names.
	 */
	public final static String	CTRL_playlist_node 				= "CTRL-playlist-node";			// event

	/**
	 * FileChunk.startsWith takes the int first and the String second, while Base64.regionMatches
	 * takes them in the opposite order; swapping the two helpers on a line without swapping the
	 * arguments will not compile. Two entries pass a non-empty string. The divisions truncate here
	 * too: 978 / 210 gives 4, 1356 / 252 gives 5, and -40 - 24 gives -64.
	 */
	public static final String[] EVT_ALL = {
		Base64.regionMatches("", 26 - -13),
		Base64.regionMatches("(## *3%", 47 - -60),
		FileChunk.startsWith(-40 - 24, ""),
		FileChunk.startsWith(3 * 35, ""),
		Base64.regionMatches("", 7 * 27),
		FileChunk.startsWith(15 * 47, ""),
		FileChunk.startsWith(978 / 210, ""),
		FileChunk.startsWith(82 + 55, ""),
		FileChunk.startsWith(46 - 33, ""),
		Base64.regionMatches("", 25 * 11),
		FileChunk.startsWith(92 + 59, ""),
		Base64.regionMatches("", 1356 / 252),
		FileChunk.startsWith(12 + 72, ""),
		Base64.regionMatches("", 235 / 55),
		Base64.regionMatches("", 59 * 3),
		FileChunk.startsWith(425 / 101, ""),
		FileChunk.startsWith(1089 / 195, ""),
		Base64.regionMatches("", 461 / 126),
		FileChunk.startsWith(1137 / 254, ""),
		Base64.regionMatches("", -38 - -63),
		Base64.regionMatches("", 73 + 71),
		Base64.regionMatches("", 645 / 124),
		FileChunk.startsWith(-40 - -19, ""),
		Base64.regionMatches("", 46 + 64),
		FileChunk.startsWith(39 * 39, "0<=; 84="),
		Base64.regionMatches("", 24 - 22),
		FileChunk.startsWith(92 + 34, ""),
		Base64.regionMatches("", 722 / 108),
		Base64.regionMatches("", 495 / 145),
		FileChunk.startsWith(39 * 31, ""),
		FileChunk.startsWith(8 + 82, ""),
		FileChunk.startsWith(1361 / 215, ""),
		Base64.regionMatches("", 121 + 44),
		Base64.regionMatches("", -42 - 18)
	};

	/**
	 * Status numbers are plain ints grouped by prefix, and the same number repeats across groups:
	 * all five groups (connect, play, publish, stop, general) define 200, so an int read from a
	 * log alone does not tell which group's constant produced it.
	 */
	public final static int		STAT_connect_pending_wating 	= 100;
	public final static int		STAT_connect_successful 		= 200;
	/**
	 * STAT_connect_redirect below also equals 302, so these two cannot both appear as case labels
	 * in one switch (Java rejects duplicate case values), and a 302 cannot be mapped back to a
	 * single connect constant.
	 */
	public final static int		STAT_connect_application_not_available = 302;
	public final static int		STAT_connect_unknown_protocol 	= 400;
	public final static int		STAT_connect_rejected_by_application = 401;
	public final static int		STAT_connect_rejected_by_module = 403;
	public final static int		STAT_connect_application_not_found = 404;
	/**
	 * The number 409 also appears as STAT_publish_in_use, so the same number is used in two
	 * groups.
	 */
	public final static int		STAT_connect_resource_limit 	= 409;
	public final static int		STAT_connect_license_limit 		= 413;
	public final static int		STAT_connect_redirect 			= 302;
	public final static int		STAT_connect_internal_error 	= 500;
	public final static int		STAT_connect_bad_gateway 		= 502;
	public final static int		STAT_connect_service_unavailable = 503;

	/**
	 * Play statuses reuse the connect numbers for 200, 401, 403, 404 and 500, and add 415, which
	 * the publish group shares as well.
	 */
	public final static int		STAT_play_successful			= 200;
	public final static int		STAT_play_bad_request 			= 400;
	public final static int		STAT_play_rejected_by_application = 401;
	public final static int		STAT_play_rejected_by_module 	= 403;
	public final static int		STAT_play_stream_not_found 		= 404;
	public final static int		STAT_play_unsupported_media_type = 415;
	public final static int		STAT_play_internal_error 		= 500;
	
	public final static int		STAT_publish_successful 		= 200;
	public final static int		STAT_publish_bad_request 		= 400;
	public final static int		STAT_publish_rejected_by_application = 401;
	public final static int		STAT_publish_in_use 			= 409;
	public final static int		STAT_publish_unsupported_media_type = 415;
	public final static int		STAT_publish_internal_error 	= 500;
	
	/**
	 * Only two stop statuses exist; 408 appears in no other group, so it is the only number here
	 * that identifies its group on its own.
	 */
	public final static int		STAT_stop_successful			= 200;
	public final static int		STAT_stop_client_disconnect 	= 408;
	
	/**
	 * These two general values equal the successful and internal-error numbers of every other
	 * group, so comparing a group's status against them gives the same result as comparing against
	 * that group's own constant.
	 */
	public final static int		STAT_general_successful			= 200;
	public final static int		STAT_general_internal_error 	= 500;
	
	public static final String	PROTO_RTMP						= "";
	public static final String	PROTO_RTMPS						= "";
	public static final String	PROTO_RTMPT						= "";
	public static final String	PROTO_RTMPTS					= "";
	/**
	 * Protocol labels are free text compared as whole strings, so case, spaces and parentheses all
	 * matter; "rtmpte (HTTP-1.1)" mixes lowercase and uppercase inside one value.
	 */
	public static final String	PROTO_RTMPE						= "rtmpe";
	public static final String	PROTO_RTMPTE					= "rtmpte (HTTP-1.1)";
	public static final String	PROTO_RTSP						= "";
	
	/**
	 * Each HTTP label is "http" followed by a space and a parenthesized variant, for example "http
	 * (cupertino)"; code that splits on the space gets "http" and "(cupertino)" with the
	 * parentheses still attached.
	 */
	public static final String	PROTO_HTTPSTREAMER 				= "http (streamer)";
	public static final String	PROTO_HTTPCUPERTINO				= "http (cupertino)";
	public static final String	PROTO_HTTPSMOOTH 				= "http (smooth)";
	public static final String	PROTO_HTTPSANJOSE 				= "http (sanjose)";
	public static final String	PROTO_HTTPDVRCHUNK 				= "";
	public static final String	PROTO_HTTPMPEGDASH 				= "http (mpegdash)";
	
	/**
	 * The https labels repeat the http variants with "https" in front. PROTO_HTTPSDVRCHUNK is
	 * written as "https (dvr)", so its variant text is "dvr" and not the "dvrchunk" that the name
	 * and CAT_dvrchunk use.
	 */
	public static final String	PROTO_HTTPSSTREAMER				= "https (streamer)";
	public static final String	PROTO_HTTPSCUPERTINO 			= "https (cupertino)";
	public static final String	PROTO_HTTPSSMOOTH 				= "https (smooth)";
	public static final String	PROTO_HTTPSSANJOSE 				= "https (sanjose)";
	public static final String	PROTO_HTTPSDVRCHUNK 			= "https (dvr)";
}
