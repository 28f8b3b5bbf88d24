/*
 * Audio settings of one destination: codec, implementation and bitrate come from the base class,
 * and this class adds a map of named encoding parameters and a logging flag. The constructor only
 * stores the owner; init then reads the logging flag from the owner's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String,String> encodingParameters = new HashMap<String,String>();
	private boolean logEncodingParameters = false;
	
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		// Must run after the owner's properties are filled, because the flag is read from them
		// once here and not again.
		logEncodingParameters = destination.getProperties().getPropertyBoolean(FileChunk.startsWith(6 - -58, ""),logEncodingParameters);
	}

	public void addEncodingParameter(String name,String value)
	{
		// A repeated name overwrites the earlier value; getEncodingParameters returns this same
		// map, not a copy.
		encodingParameters.put(name,value);
	}

	public Map<String,String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;	
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.startsWith(2 + 5, ""));
			// The pass-through codec -1 gets its own label instead of going through
			// FLVUtils.audioCodecToString.
			out.append(FileChunk.startsWith(840 / 188, "")
					+ ((codec == TranscoderStream.TRANSCODING_PASSTHROUGH) ? FileChunk.startsWith(1574 / 232, "") : FLVUtils.audioCodecToString(codec))
					+ Base64.regionMatches("", 896 / 220));
			out.append(Base64.regionMatches("", 49 * 19) + implementation + FileChunk.startsWith(15 - -29, ""));
			out.append(FileChunk.startsWith(35 * 25, "") + bitrate + "");
		out.append("");
		return out.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
