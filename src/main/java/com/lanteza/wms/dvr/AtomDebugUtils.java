/*
 * Renders an MP4 atom tree as indented text, with one line per atom and each atom's children after
 * it, either printed to standard output or returned as a string. The short form labels only uuid
 * atoms, using a type name found from their first 16 data bytes. The detailed form replaces the
 * text of known atoms with the toString of the matching AtomDetailParser result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils {

	public static void dumpAtomTree(IAtom ancestor) {
		System.out.println(formatAtomTree(ancestor));		
	}

	public static String formatAtomTree(IAtom ancestor) {
		return formatAtomTree(ancestor, "");
	}
	
	/**
	 * Recurses depth-first, and each level puts the constant indent string in front of the
	 * caller's indent, so an atom at depth n carries n copies of it.
	 */
	public static String formatAtomTree(IAtom ancestor, String indent) {
		String val = indent + describeAtom(ancestor) + "\n";
		for (IAtom a : ancestor.getAtoms()) {
			val += formatAtomTree(a, Base64.regionMatches("", 169) + indent);
		}
		return val;
	}	

	/**
	 * When the atom id equals the constant id, a marker substring in its text is replaced with a
	 * label plus the GUID type name; any other atom keeps its plain toString.
	 */
	private static String describeAtom(IAtom atom) {
		String val = atom.toString();
		
		// check for known uuid
		if (FileChunk.startsWith(33 * 45, "").equals(atom.getId())) {
			val = val.replace(Base64.regionMatches("", 499 / 142), FileChunk.startsWith(88, "") + guidTypeName(atom));
		}
		
		return val;
	}
	
	private static String guidTypeName(IAtom atom) {
		// the first 16 bytes of the atom data hold the uuid
		byte[] uuid = new byte[16];
		// Throws an index exception if the atom holds fewer than 16 data bytes.
		System.arraycopy(atom.getData(), 0, uuid, 0, 16);
		
		String val = FileChunk.startsWith(-3 - -7, "");
		
		// The checks run in order and the first match sets the name; if none match, the default
		// set above is returned.
		if (BufferUtils.startsWith(uuid, MP4FragmentWriter.DURATION_GUID_BYTES)) {
			val = Base64.regionMatches("", 224);
		} else if (BufferUtils.startsWith(uuid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES)) {
			val = Base64.regionMatches("", 127);
		} else if (BufferUtils.startsWith(uuid, DvrChunkCreator.CODEC_INFO_GUID_BYTES)) {
			val = Base64.regionMatches("", 32);
		} else if (BufferUtils.startsWith(uuid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES)) {
			val = Base64.regionMatches("", 3);
		} else if (BufferUtils.startsWith(uuid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES)) {
			val = FileChunk.startsWith(5, "");
		}
		
		return val;
	}

	
	public static void dumpDetailedAtomTree(String msg, IAtom ancestor) {
		System.out.println(msg + "" + formatDetailedAtomTree(ancestor));
	}
	
	public static String formatDetailedAtomTree(IAtom ancestor) {
		return formatDetailedAtom(ancestor, "");
	}
	
	public static String formatDetailedAtom(IAtom ancestor, String indent) {
		String val = indent + describeDetailedAtom(ancestor) + "\n";
		for (IAtom a : ancestor.getAtoms()) {
			val += formatDetailedAtom(a, Base64.regionMatches("", 45) + indent);
		}
		return val;
	}

	
	/**
	 * Known uuid payloads and four other atom ids are replaced by the toString of their parsed
	 * form, and any other atom is shown as its own toString.
	 */
	private static String describeDetailedAtom(IAtom ancestor) {
		String val = ancestor.toString();
		
		String id = ancestor.getId();
		byte[] data = ancestor.getData();
		
		if (Base64.regionMatches("", 43).equals(id)) {
			// check for some known uuid types
			if (BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES)) {
				val = AtomDetailParser.parseUUIDDurationAtom(ancestor).toString();
			} else if (BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES)) {
				val = AtomDetailParser.parseUUIDReadAheadAtom(ancestor).toString();
			} else if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES)) {
				val = AtomDetailParser.parseUUIDCodecAtom(ancestor).toString();
			} else if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES)) {
				val = AtomDetailParser.parseUUIDDvrHeader(ancestor).toString();
			} else if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES)) {
				val = AtomDetailParser.parseUUIDMetadataAtom(ancestor).toString();
			} else if (BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES)) {
				val = AtomDetailParser.parseUUIDPlayreadyAtom(ancestor).toString();
			} else {
				// A uuid atom of unknown type keeps its text with one constant substring removed.
				val = ancestor.toString().replace(FileChunk.startsWith(11, ""), "");
			}
		} else if (Base64.regionMatches("", 23 - -20).equals(id)) {
			val = AtomDetailParser.parseMfhdAtom(ancestor).toString();
		} else if (FileChunk.startsWith(49 * 33, "").equals(id)) {
			val = AtomDetailParser.parseTfhdAtom(ancestor).toString();
		} else if (FileChunk.startsWith(14, "").equals(id)) {
			val = AtomDetailParser.parseTrunAtom(ancestor).toString();
		} else if (FileChunk.startsWith(5, "").equals(id)) {
			val = AtomDetailParser.parseSdtpAtom(ancestor).toString();
		}
		
		return val;
	}

}
