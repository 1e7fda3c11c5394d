/*
 * Wraps a G7221 instance shared through PhoneCore, letting up to nine codecs run at once, each
 * through its own handle slot. initCodec must come first: under engine.g7221Lock, the first caller
 * creates and initializes the shared G7221; then a slot is claimed and G7221Init is called, and
 * state becomes 1 only if that returns above 0. encode and decode check state and direction, bound
 * the sizes, and pass the handle to G7221's static calls. destroy clears state and frees the slot.
 */
package quarivia;

public class G7221Codec {
	/**
	 * Stays -1 until a successful init stores isEncoder; encode needs 1 or more, while decode
	 * refuses exactly 1.
	 */
	int direction = -1;
	
	PhoneCore engine=null;

	static int nextHandle = 0;
	/**
	 * Indexed by handle; index 0 is never claimed, since handles run 1 to 9.
	 */
	static boolean[] liveHandles = new boolean[10];
	int handle = 0;
	/**
	 * 0 when idle or destroyed, 2 while initCodec runs, 1 once G7221Init succeeded; encode, decode
	 * and destroy act only on 1.
	 */
	int state=0;
	
	public G7221Codec (PhoneCore pc){
		engine=pc;
	}	
	
	public synchronized boolean initCodec(int isEncoder,int bitRate,int samplingRate)
	{
		try {
			state=2;
			// Later codecs reuse the shared instance even if its init failed; the ginitok check
			// below then rejects them.
			synchronized (engine.g7221Lock){//thread safe lock
				if (engine.g7221==null)
				{
					if (engine.logLevel>=5) engine.log(5,"EVENT,G7221Codec create global instance");
					engine.g7221=new G7221(engine);
					boolean initOk = engine.g7221.init();
					if (initOk) {
						if (engine.logLevel>=5) engine.log(5,"EVENT,G7221Codec global instance initialized "+PhoneCore.intToStr(G7221.ginitok));
					}
					else {
						if (engine.logLevel>=5) engine.log(5,"EVENT,G7221Codec global instance initialization failed "+PhoneCore.intToStr(G7221.ginitok));												
					}
				}
			}
			
			if (G7221.ginitok!=1)
			{
				if (engine.logLevel>=5) engine.log(5,"EVENT,G7221Codec global instance init failed "+PhoneCore.intToStr(G7221.ginitok));
				return false;
			}
			// Handles cycle through 1..9 and are shared by every instance through the static
			// counter, skipping those of live codecs: with nine live, a tenth codec gets none.
			// Handle 0 is never given out.
			synchronized (G7221Codec.class) {
				for (int i=0; i<9; i++)
				{
					nextHandle++;
					if (nextHandle>=10) nextHandle=1;
					if (!liveHandles[nextHandle]) break;
				}
				// The loop tries nine slots, so if the one it stopped on is still live, all nine
				// are taken.
				if (liveHandles[nextHandle]) return false;
				handle=nextHandle;
				liveHandles[handle]=true;
			}
				
			if (engine.logLevel>=5) engine.log(5,"EVENT,G7221Codec init: isencoder: "+PhoneCore.intToStr(isEncoder)+", bitrate: "+PhoneCore.intToStr(bitRate)+", samplerate: "+PhoneCore.intToStr(samplingRate));
						
			int res=G7221.G7221Init(handle,isEncoder,bitRate,samplingRate);
			if (res>0)
			{
				if (engine.logLevel>=3) engine.log(3,"EVENT,G7221Codec initialized ok. isencoder: "+PhoneCore.intToStr(isEncoder)+", bitrate: "+PhoneCore.intToStr(bitRate)+", samplerate: "+PhoneCore.intToStr(samplingRate));
				direction=isEncoder;
				state=1;
				return true;	
			}
			engine.log(2,"ERROR,G7221Codec init failed");						
		}
		catch (Throwable t){
            engine.logException(3,"G7221Codec",t);
		}
		// Reached when G7221Init returns 0 or less or anything throws; releases the slot in
		// handle.
		releaseHandle();
		return false;
	}
		
	public synchronized boolean destroy()
	{		
		try {
			if (state!=1) return false;
			// Cleared before the native call, so even a failing destroy leaves encode and decode
			// returning 0.
			state=0;
			
			if (G7221.ginitok==1)
			{
				int res=G7221.G7221Destroy(handle);
				releaseHandle();
				if (res>0)
				{
						return true;	
				}
			}
		}
		catch (Throwable t){
		}
		return false;
	}
		
	/**
	 * Locks the same monitor initCodec uses to claim slots.
	 */
	void releaseHandle() {
		synchronized (G7221Codec.class) {
			liveHandles[handle]=false;
		}
	}

	public int encode(byte[] data,int isize,byte[] osamples)
	{
		int resultsize=0;
		try{
			if (state!=1)
			{
				if (engine.logLevel>=3) engine.log(3,"ERROR,G7221 using unitialized codec on encode");					
				return 0;
			}
			if (direction<1)
			{
				if (engine.logLevel>=3) engine.log(3,"ERROR,G7221 using encoder on decoder codec");					
				return 0;
			}
			// Accepts 320 to 9000 input bytes and 32 to 9000 output bytes; every failure returns
			// 0, so 0 means no output.
			if (isize<320 || isize>9000)
			{
				if (engine.logLevel>=3) engine.log(3,"ERROR,invalid pcm to G7221 packet length "+PhoneCore.intToStr(isize));					
				return 0;				
			}
			resultsize=G7221.G7221Encode(handle, data, isize, osamples);
			if (resultsize<32 || resultsize>9000)
			{
				if (osamples!=null)
			    {
					if (engine.logLevel>=3) engine.log(3,"ERROR,invalid pcm to G7221 packet length2 "+PhoneCore.intToStr(resultsize)+" "+PhoneCore.intToStr(osamples.length));					

			    }
				else
				{
					if (engine.logLevel>=3) engine.log(3,"ERROR,invalid pcm to G7221 packet length2 "+PhoneCore.intToStr(resultsize));					
				}
				return 0;				
			}			
		}
		catch (Throwable t){
            engine.logException(3,"g7221encode",t);
			return 0;
		}
		return resultsize;
	} 

	
	public int decode(byte[] isamples,int isize,byte[] osamples)
	{
		int resultsize=0;
		try{
			if (state!=1)
			{
				if (engine.logLevel>=3) engine.log(3,"ERROR,G7221 using unitialized codec on decode");					
				return 0;
			}
			if (direction==1)
			{
				if (engine.logLevel>=3) engine.log(3,"ERROR,G7221 using decoder on encoder codec");					
				return 0;
			}
			// Accepts 32 to 3000 input bytes and 320 to 9000 output bytes; every failure returns
			// 0.
			if (isize<32 || isize>3000)
			{
				if (engine.logLevel>=3) engine.log(3,"ERROR,invalid G7221 to pcm packet length "+PhoneCore.intToStr(isize));					
				return 0;				
			}
			resultsize=G7221.G7221Decode(handle, isamples, isize, osamples);
			if (resultsize<320 || resultsize>9000)
			{	
				if (osamples!=null)
			    {
					if (engine.logLevel>=3) engine.log(3,"ERROR,invalid G7221 to pcm packet length 2 "+PhoneCore.intToStr(resultsize)+" "+PhoneCore.intToStr(osamples.length));					
			    }
				else
				{
					if (engine.logLevel>=3) engine.log(3,"ERROR,invalid G7221 to pcm packet length 2 "+PhoneCore.intToStr(resultsize));					
				}
				return 0;				
			}
		}
		catch (Throwable t){
            engine.logException(3,"g7221decode",t);
			return 0;
		}
		return resultsize;
	} 
}
