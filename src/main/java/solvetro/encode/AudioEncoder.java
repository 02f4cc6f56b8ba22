/*
 * Converts raw audio read from an AudioInputStream into int samples in a target layout, builds a
 * 44-byte RIFF/WAVE header, and mixes two int sample arrays into 16-bit little-endian bytes.
 * ConvertAudioInputStream does one read per call and walks that buffer with a fractional index to
 * change the sample rate and the mono/stereo channel count. Mix takes the int samples it writes
 * and packs them into bytes, and CreateWaveHeader describes such a byte block. None of the methods
 * keep state between calls.
 */
package solvetro.encode;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

public class AudioEncoder
{
	// Reads from the stream and resamples/remaps channels into o_da as integer samples in the target format.
	public static int ConvertAudioInputStream(AudioInputStream ain, AudioFormat format, int[] o_da, int DstOff, int buffersize)
		throws IOException
	{
		AudioFormat inFormat = ain.getFormat();
		
		int SrcFrameSize = inFormat.getFrameSize();


		
        double d_ib = 0;
        // Source samples consumed per output sample: 22050 to 44100 gives 0.5, so the source moves
        // on every second step, while 44100 to 22050 gives 2.0, which skips one source frame each
        // step.
        double d_inc_ib = inFormat.getSampleRate() / format.getSampleRate() ;
		
		// Sized as bytes per source frame times output frames times the rate ratio, so that one
		// read can cover the whole output span.
		byte[] inbuffer = new byte[(int)(( inFormat.getSampleSizeInBits() / 8 )*
				                                                   inFormat.getChannels()*( buffersize / format.getChannels())*d_inc_ib)];

        int readb = 0 ;
		// A negative read, such as end of stream, is returned as is and nothing is written.
		if ((readb = ain.read(inbuffer)) < 0)
            return readb ;

		int i_ib=0;
		int sample=0;
		for (int i = DstOff; i < DstOff + buffersize ; i++)
		{
			// Only 8- and 16-bit sources are decoded; any other size repeats the previous sample
			// value.
			switch (inFormat.getSampleSizeInBits())
			{
			case 8:
				// 8-bit data is unsigned; for a 16-bit target it is shifted up eight bits and then
				// offset by 0x7FFF.
				sample = inbuffer[i_ib] & 0xff;
				switch (format.getSampleSizeInBits()) {
				case 16:
					sample <<= 8;
					sample -= 0x7FFF;
				}
				break;
			case 16:
				if(inFormat.isBigEndian())
				{
					// The cast to short sign-extends the assembled 16-bit value.
					sample = (short)(((inbuffer[i_ib ]&0xff) << 8 ) |
							 (inbuffer[i_ib+1]&0xff) );
				}
				else
				{
					sample = (short)((inbuffer[i_ib]   &0xff ) |
							((inbuffer[i_ib+1]&0xff) << 8) );
				}
				break;
			}

			o_da[i] = sample;

			if (   inFormat.getChannels() == 1
				&& format.getChannels() == 2 )
			{
				// mono to stereo: advance the source only after both output channels are written
				if ((i & 0x01)==1)
				{
					d_ib += d_inc_ib;
					if (d_ib >= 1)
					{
						// Only the whole part of d_ib moves the byte index, in whole source
						// frames, and the fraction is kept for the next step.
						i_ib += SrcFrameSize*((int)d_ib);
						d_ib -= Math.floor(d_ib);
					}
				}
			}
			else if( inFormat.getChannels() == 2
				  && format.getChannels() == 1)
			{
				d_ib += d_inc_ib;
				if (d_ib >= 1)
				{
					i_ib += SrcFrameSize*((int)d_ib);
					d_ib -= Math.floor(d_ib);
				}
			}
			else
			{
				d_ib += d_inc_ib;
				if (d_ib >= 1)
				{
					// Here the byte index advances by one sample size per step rather than by one
					// frame.
					i_ib += (inFormat.getSampleSizeInBits() / 8)*((int)d_ib);
					d_ib -= Math.floor(d_ib);
				}
			}
			// Stops once the byte index passes the bytes actually read and returns how many
			// samples were written.
			if (i_ib >= readb)
			{
				return (i+1-DstOff);
			}
		}
		return buffersize;
	}

	public static int WAVE_HEADER_SIZE = 44;
	public static byte[] CreateWaveHeader( int SampleRate, short Bit, short Channel, int DataSize )
	{
		byte[] byteBuffer = new byte[ WAVE_HEADER_SIZE ];
		int temp;
		byteBuffer[ 0 ] = 'R';
		byteBuffer[ 1 ] = 'I';
		byteBuffer[ 2 ] = 'F';
		byteBuffer[ 3 ] = 'F';

		// The RIFF chunk size is everything after its first 8 bytes, which is DataSize + 36.
		temp = DataSize + WAVE_HEADER_SIZE - 8;
		byteBuffer[ 4 ] = (byte)(temp & 0x000000FF);
		byteBuffer[ 5 ] = (byte)((temp & 0x0000FF00) >>> 8);
		byteBuffer[ 6 ] = (byte)((temp & 0x00FF0000) >>> 16);
		byteBuffer[ 7 ] = (byte)((temp & 0xFF000000) >>> 24);

		byteBuffer[ 8 ] = 'W';
		byteBuffer[ 9 ] = 'A';
		byteBuffer[ 10 ] = 'V';
		byteBuffer[ 11 ] = 'E';

		byteBuffer[ 12 ] = 'f';
		byteBuffer[ 13 ] = 'm';
		byteBuffer[ 14 ] = 't';
		byteBuffer[ 15 ] = ' ';
		// The fmt chunk length is 16, and format tag 1 follows at byte 20.
		byteBuffer[ 16 ] = 0x10;
		byteBuffer[ 17 ] = 0x00;
		byteBuffer[ 18 ] = 0x00;
		byteBuffer[ 19 ] = 0x00;

		byteBuffer[ 20 ] = 0x01;
		byteBuffer[ 21 ] = 0x00;
		byteBuffer[ 22 ] = (byte)(Channel & 0x00FF);
		byteBuffer[ 23 ] = (byte)((Channel & 0xFF00) >>> 8);
		byteBuffer[ 24 ] = (byte)(SampleRate & 0x000000FF);
		byteBuffer[ 25 ] = (byte)((SampleRate & 0x0000FF00) >>> 8);
		byteBuffer[ 26 ] = (byte)((SampleRate & 0x00FF0000) >>> 16);
		byteBuffer[ 27 ] = (byte)((SampleRate & 0xFF000000) >>> 24);
		// Byte rate, for example 44100 * (16/8) * 2 = 176400.
		temp = SampleRate * (Bit / 8) * Channel;
		byteBuffer[ 28 ] = (byte)(temp & 0x000000FF);
		byteBuffer[ 29 ] = (byte)((temp & 0x0000FF00) >>> 8);
		byteBuffer[ 30 ] = (byte)((temp & 0x00FF0000) >>> 16);
		byteBuffer[ 31 ] = (byte)((temp & 0xFF000000) >>> 24);
		// Block align: bytes per frame, so 4 for 16-bit stereo.
		temp = (Bit / 8) * Channel;
		byteBuffer[ 32 ] = (byte)(temp & 0x00FF);
		byteBuffer[ 33 ] = (byte)((temp & 0xFF00) >>> 8);
		byteBuffer[ 34 ] = (byte)(Bit & 0x00FF);
		byteBuffer[ 35 ] = (byte)((Bit & 0xFF00) >>> 8);

		byteBuffer[ 36 ] = 'd';
		byteBuffer[ 37 ] = 'a';
		byteBuffer[ 38 ] = 't';
		byteBuffer[ 39 ] = 'a';
		byteBuffer[ 40 ] = (byte)(DataSize & 0x000000FF);
		byteBuffer[ 41 ] = (byte)((DataSize & 0x0000FF00) >>> 8);
		byteBuffer[ 42 ] = (byte)((DataSize & 0x00FF0000) >>> 16);
		byteBuffer[ 43 ] = (byte)((DataSize & 0xFF000000) >>> 24);
		return byteBuffer;
	}

	// Adds AudioData1 into AudioData0 block by block, scales down blocks that would clip,
	// and writes the result to Datas as 16-bit little-endian samples.
	public static void Mix( int[]  AudioData0, int[] AudioData1, byte[] Datas )
	{
		int BlockSize = 1024;
		int BlockNum;
		int i, ii, ib;
		int Mult;
		// AudioData1 must be at least as long as AudioData0, and Datas must hold twice as many
		// bytes as AudioData0 has samples.
		BlockNum = AudioData0.length / BlockSize;
		int j = 0;
		for( i = 0;i < BlockNum; ++i )
		{
			Mult = 0;
			for( ii = j; ii < j + BlockSize; ++ii )
			{
				AudioData0[ ii ] += AudioData1[ ii ];
				if( Mult < Math.abs( AudioData0[ ii ] ) )
					Mult = Math.abs( AudioData0[ ii ] );
			}
			if( Mult > 32766 )
			{
				// A block whose peak is 40000 gets amp = 32766/40000 ≈ 0.819, which brings its
				// peak down to 32766.
				double amp = 32766.0/Mult;
				for( ii = j; ii < j + BlockSize; ++ii )
				{
					// The compound assignment casts the product back to int, dropping the
					// fraction.
					AudioData0[ ii ] *= amp;
				}
			}
			// Each sample takes two bytes, so the byte offset is twice the sample index.
			ib = j * 2;
			for( ii = j; ii < j + BlockSize; ++ii )
			{
				Datas[ ib ]   =  (byte)( (short)AudioData0[ ii ] & 0x00FF );
				Datas[ ib+1 ] =  (byte)(( (short)AudioData0[ ii ] & 0xFF00 ) >>> 8 );			
				ib += 2;
			}			
			j += BlockSize;
		}
		// Leftover samples past the last full 1024-sample block get the same add, scale and pack
		// steps.
		Mult = 0;
		for( ii = j; ii < AudioData0.length; ++ii )
		{
			AudioData0[ ii ] += AudioData1[ ii ];
			if( Mult < Math.abs( AudioData0[ ii ] ) )
				Mult = Math.abs( AudioData0[ ii ] );
		}
		if( Mult > 32766 )
		{
			double amp = 32766.0/Mult;
			for( ii = j; ii < AudioData0.length; ++ii )
			{
				AudioData0[ ii ] *= amp;
			}
		}
		ib = j * 2;
		for( ii = j; ii < AudioData0.length; ++ii )
		{
			Datas[ ib ]   =  (byte)( (short)AudioData0[ ii ] & 0x00FF );
			Datas[ ib+1 ] =  (byte)(( (short)AudioData0[ ii ] & 0xFF00 ) >>> 8 );			
			ib += 2;
		}
	}	
}
