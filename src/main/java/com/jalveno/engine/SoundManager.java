/*
 * Plays game audio by two routes: short sounds preloaded into a SoundPool keyed by game sound
 * index, and streamed sounds handled by a fixed array of 64 reusable MediaPlayer subclasses. A
 * play request first checks whether the index was preloaded and, if so, plays it from the pool.
 * Otherwise it claims an idle player, feeds it from a file or from bytes copied to a temp file,
 * and starts it. Each player carries its own bookkeeping (sound id, loop flag, availability, kept
 * source stream), which recycle clears when a sound ends, stops or fails. The constructor
 * allocates the player array, but only initPlayers fills it, so that must run before any method
 * that walks the array.
 */
package com.jalveno.engine;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

public class SoundManager {

	/**
	 * Created on the first getInstance call.
	 */
	private static SoundManager _instance;
	
	/**
	 * Created only by loadSounds, with at most nine simultaneous streams; otherwise it stays null.
	 */
	public SoundPool soundPool; // can manage the playing of up to a defined number of sounds
	
	/**
	 * Set only by loadSounds. While it is null, isSoundIdRegistered is false, so every request
	 * streams through a MediaPlayer.
	 */
	public int[] soundIds; // array of the state sound IDs
	/**
	 * Maps a game sound index to the ID that SoundPool.load returned. Only indexes that loaded
	 * without an exception are present.
	 */
	public HashMap soundIdMap;
	
	 private String sampleRootPath = "";
	
	 public Handler handler = new Handler()
	 {
	     @Override 
	     public void handleMessage(Message msg){
             super.handleMessage(msg);
         }
	 };
	 
	 public static SoundManager getInstance(){
		if(_instance == null){
			_instance = new SoundManager();
		}
		return _instance;
	 }

	 /**
	  * Checked together with MainActivity.isSoundMutedFor in shouldMuteSound.
	  */
	 public boolean muted = false;
	 /**
	  * Checked together with MainActivity.isSoundBlockedFor, both in shouldMuteSound and when a
	  * player's stored volume is chosen.
	  */
	 public boolean effectsEnabled = false;
	 
	 public void enableEffects(){
		 effectsEnabled = true;
	 }
	 
	 public void disableEffects(){
		 effectsEnabled = false;
	 }
	 
	 /**
	  * Applies only to players that are claimed or flagged as looping. The stored volume field is
	  * kept so that unmuteAll can restore it.
	  */
	 public void muteAll(){
			
			muted = true;
			
			for(int i = 0; i < (maxPlayers); i++ ){
				
				SoundPlayer player = players[i];
				
				if(!(player.isAvailable()) || player.isLoopFlag()){
					
					player.setVolume(0, 0);
				}
			}
	 }

	 /**
	  * Restores each busy player to its stored volume. A sound blocked by effects when it started
	  * has stored volume 0, so it stays silent.
	  */
	 public void unmuteAll(){
 		
		muted = false;
		for(int i = 0; i < (maxPlayers); i++ ){
			SoundPlayer player = players[i];
			
			if(!(player.isAvailable()) || player.isLoopFlag()){
				
				player.setVolume(player.volume, player.volume);
			}
		}
	}
	 
	/**
	 * The array holds 64 null slots until initPlayers fills them.
	 */
	public SoundManager(){
		keyPrefix = "AEI";
		maxPlayers = 64;
		
		players = new SoundPlayer[maxPlayers];
		
	}
	
	private int maxPlayers;
	/**
	 * Fills every slot with a fresh, available player. Sounds are preloaded only when the activity
	 * enables the custom feature.
	 */
	public void initPlayers(){
		
		for(int i = 0; i < maxPlayers; i++ ){
			players[i] = new SoundPlayer();
		}
		
		if(MainActivity.getInstance().isCustomFeatureEnabled()){
			loadSounds();
		}
	}
	
	private final String keyPrefix;
	public SoundPlayer[] players;
	
	public boolean isSoundIdRegistered(int originalSoundId){
		
		if(soundIds == null){
			return false;
		}
		
		for(int i = 0; i < soundIds.length; i++){
			if(soundIds[i] == originalSoundId){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Each index other than -1 is opened from the assets as sound/sd_ plus the index plus the
	 * AppEnvironment suffix; index 7 opens sound/sd_7 followed by that suffix. A load that throws
	 * is skipped, so that index never plays from the pool.
	 */
	public void loadSounds(){
	    
		soundIds = AppEnvironment.getInstance().getSoundIds();
		
		if(soundIds == null){
			return;
		}
		
		soundPool = new SoundPool(9, AudioManager.STREAM_MUSIC, 0);
	    
	    soundIdMap = new HashMap();
	
	    int index = 0;
	    for(int i = 0; i < soundIds.length; i++) {
	      index = soundIds[i];
	      
	      if(index != -1){
	      
	        try {
	          
	          String assetPath = "sound/"+"sd_"+ index + AppEnvironment.getInstance().getSoundSuffix();
	        	
	          AssetFileDescriptor afd=MainActivity.getInstance().getAssetManager().openFd(assetPath);
	          
	          // SoundPool.load decodes asynchronously, so a sound played right after loading may
	          // not be ready yet.
	          int poolSoundId = soundPool.load(afd, 1);
	          afd.close();
	          soundIdMap.put(index, poolSoundId);
	          
	        }catch(Exception e){
	        }
	      }
	    }

	  }
  
    /**
     * The native release is queued onto the GL thread rather than run here. The method reaches
     * that thread through MainActivity.getInstance, so it must run while the activity is still
     * published. Released MediaPlayers cannot be used again, so this belongs to teardown only.
     */
    public void releaseAll(){
    	
    	MainActivity.getInstance().getGlView().queueEvent(new Runnable() {
			public void run() {
				AudioEngine.releaseJNI();
			}
    	});
    	if(soundPool != null){
    		soundPool.release();
    	}
    	for(int i = 0; i < maxPlayers; i++ ){
    		
    		SoundPlayer player = players[i];
    		
    		if(player != null){
    			player.recycle();
    			player.release();
    		}
    	}
    }


    
    /**
     * Plays at full volume on both sides, priority 0, no loop and normal rate. Callers reach this
     * through isSoundIdRegistered, which implies loadSounds got past its null check and created
     * soundIdMap.
     */
    public void playSound(int index){
        if(shouldMuteSound(index)){
        	return;
        }
        
    	if(soundIdMap.containsKey(index)){
    		int soundID = (Integer)soundIdMap.get(index);
    		soundPool.play(soundID, 1, 1, 0, 0, 1);
    	}
    	
    }
    
    /**
     * First-fit scan that claims a player by clearing its available flag before returning it. It
     * returns null when all 64 are busy, and the request is then dropped.
     */
    private SoundPlayer findIdlePlayer(){
    	
    	for(int i = 0; i < maxPlayers; i++ ){
				
			SoundPlayer player = players[i];
			
			if(player.isAvailable()){
				
				player.setAvailable(false);
				return player;
			}
		}
    	
    	return null;

    }
    
    /**
     * Unregistered indexes stream from basePath/sound/sd_ plus the index plus .sd; index 12 reads
     * basePath/sound/sd_12.sd. Registered indexes go to the pool and ignore soundId, loopFlag and
     * volume.
     */
    public void playFromAsset(int soundId, int index, boolean loopFlag, float volume) {

    	SoundPlayer player = null;
    	try {
    		
    		if(isSoundIdRegistered(index)){

    			playSound(index);
    		}else{
    			
				String soundPath = AppEnvironment.getInstance().getBasePath() + "/sound/"+"sd_"+ index + ".sd";
				
				File soundFile = new File(soundPath);
				
				FileInputStream fileInputStream = new FileInputStream(soundFile);
      
          // A missing file throws before any player is claimed, so nothing has to be given back.
          player = findIdlePlayer();
          
          if(player == null){
          	fileInputStream.close();
          	return;
          }
          
          // The stream is kept open and stored so that restoreAndPlay can reopen the same
          // descriptor at an offset. recycle closes it.
          player.sourceStream = fileInputStream;
          // A recycled player may still hold its earlier source. reset returns it to the idle
          // state, which setDataSource requires.
          player.reset();
          player.setDataSource(fileInputStream.getFD());
          player.setSoundId(soundId);
          player.setOnCompletionListener(completionListener);
          player.setLoopFlag(loopFlag);
          // The stored volume is 0 when effects are on and the index is blocked; otherwise it is
          // the requested value, for example 0.8, which unmuteAll later restores.
          player.volume = effectsEnabled && MainActivity.getInstance().isSoundBlockedFor(index) ? 0 : volume;
          // The live volume also honours mute: a muted sound starts silent but keeps its stored
          // volume.
          if(shouldMuteSound(index)){
          	player.setVolume(0, 0);
          }else{
          	player.setVolume(volume, volume);
          }
          
          player.prepare();
          player.start();
          
          // restoreAndPlay uses this length to work out how many bytes remain after an offset.
          player.sourceLength = soundFile.length();
    		}
      } catch (Exception e) {
    	  // A sound that fails to start gives back the player it claimed.
    	  if(player != null){
    		  player.recycle();
    	  }
      }
  }
    
	/**
	 * With MainActivity's default policies, muted alone or effectsEnabled alone silences every
	 * index.
	 */
	public boolean shouldMuteSound(int soundId){
		
		if(muted && MainActivity.getInstance().isSoundMutedFor(soundId)){
			return true;
		}
		
		if(effectsEnabled && MainActivity.getInstance().isSoundBlockedFor(soundId)){
			return true;
		}
		
		return false;
	}
	
	public String getVideoSuffix(){
		return AppEnvironment.getInstance().getSeparator() + ConfigLoader.getVideoExtension(); 
	}
	
	public String getMp3Extension(){
		return "mp3";
	}
	
	 /**
	  * Follows the same steps as playFromAsset, with the bytes as the source. The delayed flag
	  * makes completion notify the native engine.
	  */
	 public void playFromBytes(byte[] bytes, int soundId, int index, boolean loopFlag, float volume, boolean delayed) {

    		if(isSoundIdRegistered(index)){
    			playSound(index);
    		}else{
	    		SoundPlayer player = null;
	    		try {
	    		
		          // Bytes are written to a cache temp file because MediaPlayer needs a file
		          // descriptor. The file is removed once it is open: the open stream keeps its data.
		          File tempMp3 = File.createTempFile("temp", this.getMp3Extension(), MainActivity.getInstance().getCacheDir());
				  tempMp3.deleteOnExit();
				  
				  FileOutputStream fos = new FileOutputStream(tempMp3);
	
				  fos.write(bytes);
				  fos.close();
				  
							
				  FileInputStream fis = new FileInputStream(tempMp3);
				  tempMp3.delete();

		          player = findIdlePlayer();
		          
		          if(player == null){
		          	fis.close();
 		          	return;
 		          }

		          player.sourceStream = fis;
		          player.reset();
		          player.setDataSource(fis.getFD());
		          player.setSoundId(soundId);
		          player.setOnCompletionListener(completionListener);
		          player.setLoopFlag(loopFlag);
		          player.setDelayed(delayed);
		          player.volume = effectsEnabled && MainActivity.getInstance().isSoundBlockedFor(index) ? 0 : volume;
		          
		          if(shouldMuteSound(index)){
		          	player.setVolume(0, 0);
		          }else{
		          	player.setVolume(volume, volume);
		          }

		          player.prepare();
		          player.start();
	    		
		          // The byte count equals the temp file's size, so restoreAndPlay offsets work the
		          // same as for file sources.
		          player.sourceLength = bytes.length;
		      } catch (Exception e) {
		    	  // A sound that fails to start gives back the player it claimed.
		    	  if(player != null){
		    		  player.recycle();
		    	  }
		      }
    		}
	  }
	 
	/**
	 * Finds the finished MediaPlayer by identity in the array. A player flagged as looping is
	 * paused and stays claimed with its source, so resumeAll or resumeSound can start it again.
	 * Any other player is recycled.
	 */
	public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener(){
			
			@Override
	        public void onCompletion(MediaPlayer mp) {
				
				for(int i = 0; i < players.length; i++ ){
					
					if(players[i] == mp){
						SoundPlayer player = (SoundPlayer) mp;
						if(player.isLoopFlag()){
							player.pause();
	
						}else{
							
							// The id is read before recycle resets it to -1, and the posted
							// runnable uses this copy. Only delayed sounds with a real id notify
							// the native engine.
							int soundId = player.getSoundId();
							
							if(soundId != -1 && player.isDelayed()){
								
							    AppEnvironment.getInstance().post(new Runnable() {
							        public void run() {
							      	  AudioEngine.onAudioOver(soundId, GameEngine.getInstance().getPromotionList(), AppEnvironment.getInstance().getAudioSessionId());
							        }
							      });
								
							}
	
							player.recycle();
						}
						
						break;
					}
				}  
			}
	};

    /**
     * Stops and frees the first player with this sound id; other players sharing the id are
     * untouched.
     */
    public void stopSound(int soundId){
        for(int i = 0; i < (maxPlayers); i++ ){
			
			SoundPlayer player = players[i];
			
			if( player.getSoundId() == soundId){   

					player.stop();
					player.recycle();
					break;
			}
		}
    }
    
    /**
     * Pauses only while playing; the player stays claimed, so resumeSound or restoreAndPlay can
     * find it again.
     */
    public void pauseSound(int soundId){
    	for(int i = 0; i < (maxPlayers); i++ ){
			
			SoundPlayer player = players[i];
			
			if( player.getSoundId() == soundId){   

				 if (player.isPlaying()) {
	                    player.pause();
								
	                }
				break;
			}
		}
    }
    
    /**
     * Starts the first matching player without checking its state.
     */
    public void resumeSound(int soundId){
    	for(int i = 0; i < (maxPlayers); i++ ){
			
			SoundPlayer player = players[i];
			
			if( player.getSoundId() == soundId){
				player.start();					

				break;
			}
		}
    }
    
    /**
     * Pauses players that are claimed or flagged as looping; idle ones are left alone.
     */
    public void pauseAll(){
    		
    		for(int i = 0; i < (maxPlayers); i++ ){
				
				SoundPlayer player = players[i];
				if(!(player.isAvailable()) || player.isLoopFlag()) {
					player.pause();
				}						  
			}
    }
    
    public void resumeAll(){
    	
    	// Skipped while the activity reports a paused game; otherwise it restarts the same set
    	// that pauseAll paused.
    	if(MainActivity.getInstance().isGamePaused()){
			return;
		}
    	
    	for(int i = 0; i < (maxPlayers); i++ ){
				
				SoundPlayer player = players[i];
	 
				if(!(player.isAvailable()) || player.isLoopFlag()) {
					player.start();
				}
			}
    }	
    
    /**
     * Stops busy players, then recycles every slot, so afterwards all 64 are available. The
     * MediaPlayer state is left for the reset on the next claim.
     */
    public void stopAll(){

		for(int i = 0; i < (maxPlayers); i++ ){
				
				SoundPlayer player = players[i];
				
				if(!(player.isAvailable()) || player.isLoopFlag()) {
					player.stop();
				}
					
				player.recycle();
		}
			
	}
    
    /**
     * Seeks to a position in milliseconds, as MediaPlayer.seekTo takes, on the first player with
     * this id.
     */
    public void seekAndPlay(int soundId, int position){
    	
    	for(int i = 0; i < (maxPlayers); i++ ){
			
			SoundPlayer player = players[i];
			
			if( player.getSoundId() == soundId){   


				player.seekTo(position);
				player.start(); 
				
				break;

			}
		}
    	
    }

    /**
     * Rebuilds the first matching player from its kept stream, starting at byte offset position
     * and playing sourceLength minus position bytes. A 50000-byte source restored at 20000 plays
     * the last 30000 bytes. Unlike seekAndPlay, position here is a byte offset, not a time.
     */
    public void restoreAndPlay(int soundId, int position){

    	for(int i = 0; i < (maxPlayers); i++ ){
			
			SoundPlayer player = players[i];
			
			if( player.getSoundId() == soundId){   

				
				 try {
					 	player.reset();
					 	// recycle nulls sourceStream, so only players still holding their source
					 	// can be restored; otherwise this throws and the catch frees the player.
					 	FileDescriptor fd = player.sourceStream.getFD();
	                    player.setDataSource(fd, position, player.sourceLength - position);
	                    player.prepare();
	                    player.start();
	                } catch (Exception e) {
	                	// A player that fails to restore is left reset, so it is given back.
	                	player.recycle();
	                }
				break;
			}
		}
    	
    }

    public void playAssetSound(int soundId, int index, boolean loopFlag, float volume){
    	playFromAsset(soundId, index, loopFlag, volume);
    }
    
    public void playByteSound(byte[] bytes, int soundId, int index, boolean loopFlag, float volume, boolean delayed){
    	playFromBytes(bytes, soundId, index, loopFlag, volume, delayed);
    }

    /**
     * The getters from here on return fixed key and action strings and touch no state.
     */
    public String getInterstitialInitStepKey()
    {
    	return "InterstitialADInitStep";
    }
    
    public String getGameConfigsKey()
    {
    	return "GameConfigs";
    }
    
    public String getPackageKey()
    {
    	return "Package";
    }
    
    public String getAbcKey()
    {
    	return "abc";
    }
    
    public String getInterstitialStepKey()
    {
    	return "InterstitialADStep";
    }
    
    public String getMoreGameAction()
    {
    	return "ShowMoreGame";
    }
    
    public String getFacebookAdAction()
    {
    	return "ShowFacebookAD";
    }
    
    public String getURewardAction()
    {
    	return "ShowUReward";
    }
    
    public String getVRewardAction()
    {
    	return "ShowVReward";
    }
    
    public String getVInterAction()
    {
    	return "ShowVInter";
    }
    
    public String getShowPrefix()
    {
    	return "Show";
    }
    
    public String getRequestMethod()
    {
    	return "get";
    }
    
    public String getConfigMissingMessage()
    {
    	return "did not find config file";
    }

    public String getHttpDownloadAction()
    {
    	return "httpDownload";
    }
    
    public String getHttpPrefix()
    {
    	return "http://";
    }
    
	/**
	 * A MediaPlayer with bookkeeping for one slot. As an inner class, each instance belongs to the
	 * SoundManager that created it.
	 */
	public class SoundPlayer extends MediaPlayer{

		/**
		 * Kept open while the sound is in use so restoreAndPlay can reuse its descriptor; recycle
		 * closes it.
		 */
		public FileInputStream sourceStream;
		
		private boolean looping = false;
		
		public void setLoopFlag(boolean loopFlag){
			this.looping = loopFlag;
		}
		
		public boolean isLoopFlag(){
			return looping;
		}
		
		/**
		 * True means free to claim. findIdlePlayer clears it, and only recycle sets it back.
		 */
		private boolean available = true;
		
		public boolean isAvailable()
		{
			return available;
		}
		
		public void setAvailable(boolean available)
		{
			this.available = available;
		}
		
		/**
		 * -1 marks a player with no sound. Lookups by id compare against it, and completion skips
		 * the native notification for it.
		 */
		private int soundId = -1;
		
		public int getSoundId(){
			return soundId;
		}
		public void setSoundId(int soundId){
			this.soundId = soundId;
		}
		
		private boolean delayed = false;
		
		public void setDelayed(boolean delayed){
			this.delayed = delayed;
		}
		
		public boolean isDelayed(){

			return this.delayed;
		}
		
		/**
		 * Byte length of the current source (file length or byte count), or -1 when no source is
		 * set.
		 */
		public long sourceLength = -1;
		
		/**
		 * The volume the sound plays at while not muted: the one asked for, or 0 where effects
		 * blocked the sound when it started.
		 */
		public float volume = 1;
		
		/**
		 * Resets the bookkeeping fields and closes the kept source stream, not the MediaPlayer
		 * state. Callers must call reset before reusing the player.
		 */
		public void recycle()
		{
			soundId = -1;
			delayed = false;
			looping = false;
			available = true;
			sourceLength = -1;
			// Errors while closing are ignored, and the reference is cleared either way, so a
			// second recycle does not close the stream again.
			try {
				if(sourceStream != null){
					sourceStream.close();
				}
			} catch (Exception e) {
			}
			sourceStream = null;
		}
	}
	
	public String getWavExtension(){
		return "wav";
	}
}
