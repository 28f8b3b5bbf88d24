// The fields of one MP3 frame header, a member this server's code expects beside JLayer (not in the library).
package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

public class MP3HeaderData
{
	public int h_layer = 0;
	public int h_bitrate_index = 0;
	public int h_padding_bit = 0;
	public int h_version = 0;
	public int h_mode = 0;
	public int h_sample_frequency = 0;
	public int syncword = 0;

	public int bitrate_instant()
	{
		if (this.h_layer < 1 || this.h_layer > 3 || this.h_version < 0 || this.h_version > 2)
			return 0;
		return Header.bitrates[this.h_version][this.h_layer - 1][this.h_bitrate_index];
	}
}
