/*
 * Decides which timed states (fortune, weather, news, saying, pet info) are on at the current
 * hour, each at most once per hour range per day, and keeps a set of named global states. init
 * must run first: it fills the name map, sets each state's enabled flag from the interest setting,
 * and restores last event times from TimeState.dat. A state is on when the hour falls in one of
 * its ranges and no event was recorded in that range today; updateTimeStates records events and
 * rewrites the file. Global states are either persistent, saved to GlobalState.dat, or temporary
 * and held only in memory.
 */
package com.qualavik.mylittlepet.manager;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;

import com.qualavik.mylittlepet.data.MString;

import util.FileUtils;
import util.Logger;
import util.PrefStore;

import java.util.HashMap;
import java.util.Set;

//현재 시간에 따라 활성화할 수 있는 State 정보 관리
public class TimeStateManager {
	static TimeStateManager instance;
	public static TimeStateManager getInstance() {
		if( instance== null ) instance= new TimeStateManager();
		return instance;
	}
	
	/**
	 * Hours form a half-open range: startHour included, endHour excluded, so 21 to 24 covers 21:00
	 * to 23:59.
	 */
	class TimeRange {
		public int startHour;
		public int endHour;
		public TimeRange( int startHour, int endHour ) {
			this.startHour= startHour;
			this.endHour= endHour;
		}
	}
	
	class TimeState {
		public String name;
		/**
		 * Cached name.hashCode(), compared with the caller's value in checkRealtimeState.
		 */
		public int hashCode;
		/**
		 * Letter searched for in the interest setting.
		 */
		public String prefValueName;
		/**
		 * Local time of the last event; it is null when none is recorded or after the daily reset.
		 */
		public Time tLastEvent;
		public TimeRange[] timeRanges;
		public boolean isEnabled;
		
		public TimeState( String name, TimeRange[] timeRanges, String prefValueName ) {
			this.name= name;
			this.hashCode= name.hashCode();
			this.timeRanges= timeRanges;
			this.prefValueName= prefValueName;
		}
	}
	
	TimeState[] timeStates;
	/**
	 * Filled by init; before that isTimeStateOn finds no state and returns false.
	 */
	HashMap<String, TimeState> timeStateMap= new HashMap<String, TimeState>();
	/**
	 * true marks a persistent entry saved to file and false a temporary one; getGlobalState counts
	 * both.
	 */
	HashMap<String, Boolean> globalStates= new HashMap<String, Boolean>();
	
	public TimeStateManager() {
		// Array order sets priority in checkRealtimeState: an earlier state that is on blocks
		// every later one.
		timeStates= new TimeState[] {
			new TimeState( "fortune",		new TimeRange[] { new TimeRange( 5, 24 ) },				"f" ),
			new TimeState( "weather",		new TimeRange[] { new TimeRange( 7, 10 ), new TimeRange( 21, 24 ) },	"w" ),
			new TimeState( "news",			new TimeRange[] { new TimeRange( 8, 10 ), new TimeRange( 12, 14 ), new TimeRange( 20, 22 ) },	"n" ),
			new TimeState( "saying",		new TimeRange[] { new TimeRange( 14, 17 ) },			"s" ),
			new TimeState( "pet_info",		new TimeRange[] { new TimeRange( 17, 22 ) },			"p" ),
		};
	}
	
	//실시간 State 체크
	public Boolean checkRealtimeState( int hashCode ) {
		// Returns null only when no state has the hash and no earlier state is on. For example at
		// 8 o'clock with fortune and news both on, asking for news returns false because fortune
		// comes first.
		Time t= AppState.getInstance().getCurrentHourTime();
		for( int i=0; i< timeStates.length; i++ ) {
			TimeState state= timeStates[i];
			if( state.hashCode== hashCode ) {
				return isTimeStateOn( state.name, t );
			}
			else if( isTimeStateOn( state.name, t )) {
				return false;
			}
		}
		return null;
	}
	
	//TimeState가 현재 활성화 대상인지 확인
	boolean isTimeStateOn( String name, Time t ) {
		TimeState state= timeStateMap.get(name);
		if( state== null ) return false;
		if( !state.isEnabled ) return false;

		if( state.tLastEvent!= null ) {
			// A record from an earlier date is dropped, so each range can fire again on a new day.
			if (state.tLastEvent.monthDay != t.monthDay || state.tLastEvent.month != t.month || state.tLastEvent.year != t.year) {
				//날짜가 변경된 경우, 진행된 기록을 초기화
				if( Logger.canLog ) Logger.writeLog(Logger.TAG_STATE, "State - DailyReset : " + name);
				state.tLastEvent= null;
			}
		}
		boolean isOnTime= false;
		for( int i= 0; i< state.timeRanges.length; i++ ) {
			TimeRange range= state.timeRanges[i];
			if( t.hour>= range.startHour && t.hour< range.endHour ) {
				//범위 안에 들어온 경우, 범위에 들어오기 전에 마지막 Event가 있었는지 확인
				if( state.tLastEvent== null || state.tLastEvent.monthDay!= t.monthDay || state.tLastEvent.hour< range.startHour || state.tLastEvent.hour>= range.endHour ) {
					//이 범위에서 아직 이벤트가 없었던 경우에만 범위에 들어온 것으로 처리
					isOnTime= true;
				}
				// The ranges of a state do not overlap, so the first matching range decides.
				break;
			}
		}
		if( Logger.canLog && isOnTime ) Logger.writeLog(Logger.TAG_STATE, "State - OnState : " + name);
		return isOnTime;
	}
	
	String getTimeStateFilePath( Context context ) {
		return context.getFilesDir()+"/TimeState.dat";
	}
	
	String getGlobalStateFilePath( Context context ) {
		return context.getFilesDir()+"/GlobalState.dat";
	}
	
	boolean isStateEnabled( Context context, TimeState state ) {
		//영문 환경이 아니면 뉴스, 펫 정보 멘트는 사용하지 않는다
		if( !MString.CREATOR.isEnglishLocale() && ("n".equals(state.prefValueName) || "p".equals(state.prefValueName) )) return false;
		// The default enables all five letters; contains() is a plain substring test on the comma
		// list.
		String interest= PrefStore.getConfigString(context, "setting.balloon.interest", "f,w,n,s,p");
		return interest.contains(state.prefValueName);
	}
	
	//변경된 Interest 값을 기반으로 Time State Enable 여부 갱신
	public void updateTimeStateEnable() {
		Context context= AppState.getInstance().getContext();
		for( int i=0; i< timeStates.length; i++ ) {
			TimeState state= timeStates[i];
			state.isEnabled= isStateEnabled(context, state);
		}
	}
	
	//저장된 영구 GlobalState 불러오기
	void loadGlobalStates( Context context ) {
		globalStates.clear();
		// Only the keys matter: each saved key comes back as a persistent state, and temporary
		// states are gone.
		Bundle bundle= FileUtils.readBundleFromFile(context.getClassLoader(), getGlobalStateFilePath(context) );
		if( bundle!= null ) {
			try {
				Set<String> keys= bundle.keySet();
				for( String key: keys ) {
					globalStates.put( key, true);
					if( Logger.canLog ) Logger.writeLog(Logger.TAG_STATE, "Initial Global State : " + key );
				}
			}
			catch( Throwable t ) {
			}
		}
	}
	
	public boolean getGlobalState( String name ) {
		return globalStates.containsKey(name);
	}
	
	public void init( Context context ) {
		Bundle bundle= FileUtils.readBundleFromFile(context.getClassLoader(), getTimeStateFilePath(context) );
		for( int i=0; i< timeStates.length; i++ ) {
			TimeState state= timeStates[i];
			timeStateMap.put( state.name, state );
			state.isEnabled= isStateEnabled(context, state);
		}
		
		if( bundle!= null ) {
			try {
				for( int i=0; i< timeStates.length; i++ ) {
					TimeState state= timeStates[i];
					// 0 means nothing was saved, so that state keeps tLastEvent null.
					long timeLastMillis= bundle.getLong( state.name, 0 );
					if( timeLastMillis!= 0 ) {
						state.tLastEvent= new Time();
						state.tLastEvent.set(timeLastMillis);
					}
				}
			}
			catch( Throwable t ) {
				//읽기 오류는 무시
			}
		}
		
		loadGlobalStates(context);
	}
	
	//임시 State 모두 제거
	public void removeAllTempState() {
		// Reloading the file keeps persistent states and drops temporary ones.
		loadGlobalStates( AppState.getInstance().getContext() );
	}
	
	public void setGlobalPersistentState( String name, boolean isAdding ) {
		if( isAdding ) globalStates.put(name, true );
		else globalStates.remove(name);
		
		Bundle bundle= new Bundle();
		Set<String> keys= globalStates.keySet();
		for( String key: keys ) {
			// Only persistent entries are written; temporary ones stay in memory.
			if( globalStates.get(key)== true ) {
				bundle.putBoolean( key, true);
			}
		}
		FileUtils.saveBundleToFile(bundle, getGlobalStateFilePath(AppState.getInstance().getContext()) );
	}
	
	//GlobalState 모드 설정	(현재 States, 오래 지속되는 States를 따로 관리)
	public void setGlobalState( String name, boolean isAdding ) {
		// false marks the entry temporary; adding a name that is already persistent makes it
		// temporary, so later saves leave it out.
		if( isAdding ) globalStates.put(name, false );
		else globalStates.remove(name);
	}
	
	//마지막으로 맞이했던 TimeState 정보 갱신
	public void updateTimeStates( Context context, String[] names, Time t ) {
		if( Logger.canLog ) Logger.writeLog(Logger.TAG_STATE, "State - updateTimeStates" );
		if( names== null ) return;
		boolean changed= false;
		for( int i=0; i< names.length; i++ ) {
			TimeState state= timeStateMap.get(names[i]);
			if( state== null ) continue;
			// All the named states share the same Time object t.
			state.tLastEvent= t;
			if( Logger.canLog ) Logger.writeLog(Logger.TAG_STATE, "State - Updated : " + state.name );
			changed= true;
		}
		if( changed ) {
			Bundle bundle= new Bundle();
			for( int i=0; i< timeStates.length; i++ ) {
				TimeState state= timeStates[i];
				if( state.tLastEvent!= null ) {
					// Saved as epoch milliseconds with ignoreDst true and read back by init.
					bundle.putLong( state.name, state.tLastEvent.toMillis(true));
				}
			}
			FileUtils.saveBundleToFile( bundle, getTimeStateFilePath(context));
		}
	}
	
}
