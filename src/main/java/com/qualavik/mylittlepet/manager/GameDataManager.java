/*
 * Keeps the player's game state in a singleton that is created on first use: item counts and item
 * definitions, missions, rank and score, daily play and clear counters, and the pet of the day
 * with its puzzle images. init restores every field from a Bundle file in app storage. Server
 * responses are merged in through updateData and the other update methods, and most of them write
 * the whole state back through saveToFile and then dispatch event 85. The pet of the day comes
 * from a Random seeded with the member uid and the calendar date, so one member gets the same pet
 * on the same date.
 */
package com.qualavik.mylittlepet.manager;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;

import com.qualavik.mylittlepet.data.GameItemInfo;
import com.qualavik.mylittlepet.data.GameMission;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import util.DateTimeUtils;
import util.FileUtils;
import util.JsonUtil;

//게임 설정, 펫 정보 관리
public class GameDataManager {
	/**
	 * Shared instance; logout sets it to null, so the next getInstance call builds a fresh manager
	 * with default fields.
	 */
	static GameDataManager instance;
	public static GameDataManager getInstance() {
		if( instance== null ) instance= new GameDataManager();
		return instance;
	}
	
	/**
	 * Declaration order matters: getMyItemLevel uses ordinal() as the index into the server's
	 * comma-separated counts, so Timer reads index 0 and Unlimited index 6, and reordering or
	 * inserting values shifts every lookup.
	 */
	public enum ItemType {
		Timer,		//타이머
		Cross,		//십자가
		Combo,		//콤보
		MagicPortion,	//마법 물약
		Pig, 		//돼지
		Master,		//마스터 등급
		Unlimited,	//무한 플레이
	}
	
	ArrayList<GameItemInfo> itemInfos;		//아이템 정보 목록
	ArrayList<GameMission> missions;		//미션 목록
	/**
	 * Indexed by ItemType ordinal; while it is null every item level reads as 0.
	 */
	int[] myItemCounts;		//나의 아이템 정도
	int	lastRankDate;		//마지막 랭크 갱신 날짜
	int myHighScore;		//나의 점수
	int myRank;				//나의 랭크
	int today;				//오늘 플레이 횟수
	int clear;				//오늘 클리어 횟수
	int totalToday;			//오늘 플레이 가능한 횟수 (-1이면 제한 없음)
	int totalClear;			//전체 클리어 횟수
	int successiveFailCount;	//연속 실패 횟수	(게임을 클리어하면 0으로 초기화)
	int lastPlayedLevel;	//최근에 플레이했던 레벨 정보
	String todayPetId;		//오늘의 펫 ID
	String[] puzzleIds;		//조각 이미지 id 목록
	/**
	 * Candidates for the pet of the day, picked by index from the seeded Random; every id here
	 * appears in at least one petGroups row, so getPetImageGroup finds a group for each.
	 */
	String[] petIds= new String[] { "1004", "1005", "1010", "1013", "1015", "1016", "1017", "1021", "2002" };
	boolean dayChanged;		//초기화 시간이 지났는지 (수동으로 초기화)
	boolean procHeartReward;	//하트 보상 요청이 필요한지 여부 
	long	lastDay;		//오늘의 펫을 선정한 시간
	int defaultTotal;
	
	/**
	 * Each row lists five image ids; getPetImageGroup uses the first row that contains the pet, so
	 * a pet in several rows, such as 1015, always gets the first of them.
	 */
	String[][] petGroups= new String[][] {
		new String[] { "1004", "1010", "1015", "1017", "2002" },
		new String[] { "1005", "1013", "1015", "1016", "2004" },
		new String[] { "1004", "1017", "1021", "2002", "2005" },
		new String[] { "1010", "1013", "1015", "1016", "2003" },
	};
	
	public GameDataManager() {
		itemInfos= new ArrayList<GameItemInfo>();
		missions= new ArrayList<>();
	}
	
	//로그아웃
	public void logout( Context context ) {
		//파일 삭제
		FileUtils.deleteFile(getDataFilePath(context));
		// Deletes the path with an underscore appended as well as the main data file.
		FileUtils.deleteFile(getDataFilePath(context) + "_");

		// Only the shared reference is dropped; this object keeps its fields, but getInstance
		// hands out a new one.
		instance= null;
	}
	
	//데이터 저장 파일 경로
	String getDataFilePath( Context context ) {
		return context.getFilesDir()+"/MyGameData.dat";
	}

	//초기화
	public void init( Context context ) {
		Bundle bundle= null;
		try {
			// When the read yields null, every field keeps its default; any exception while
			// reading or unpacking goes to the catch below.
			bundle= FileUtils.readBundleFromFile( GameDataManager.class.getClassLoader(), getDataFilePath(context) );
			
			if( bundle!= null ) {
				lastRankDate= bundle.getInt("lastRankDate");
				myHighScore= bundle.getInt("myHighScore");
				myRank= bundle.getInt( "myRank" );
				myItemCounts= bundle.getIntArray("myItemCounts");
				itemInfos= bundle.getParcelableArrayList("itemInfos");
				missions= bundle.getParcelableArrayList("missions");
				// updateData calls missions.clear(), so the list must not be null when the saved
				// Bundle has none.
				if( missions== null ) missions= new ArrayList<GameMission>();
				today= bundle.getInt("today");
				clear= bundle.getInt("clear");
				totalToday= bundle.getInt("totalToday");
				totalClear= bundle.getInt("totalClear");
				successiveFailCount= bundle.getInt("successiveFailCount");
				lastDay= bundle.getLong("lastDay");
				todayPetId= bundle.getString("todayPetId");
				puzzleIds= bundle.getStringArray("puzzleIds");
				// The key is isDayChanged, the same as in saveToFile; renaming either one loses
				// the value on the next load.
				dayChanged= bundle.getBoolean("isDayChanged");
				procHeartReward= bundle.getBoolean("procHeartReward");
				lastPlayedLevel= bundle.getInt("lastPlayedLevel");
				defaultTotal= bundle.getInt("defaultTotal");
			}
		}
		catch( Throwable t ) {
			//읽기 오류가 나는 경우 저장 파일을 제거한다
			logout( context );
			getInstance();
		}
	}
	
	/**
	 * Persists the cleared flag, so a restart does not report the day change again.
	 */
	public void resetDayChanged() {
		dayChanged= false;
		saveToFile(AppState.getInstance().getContext());
	}
	
	public boolean isDayChanged() {
		return dayChanged;
	}
	
	/**
	 * Sends ProcHeartReward only while procHeartReward is set. A success clears the flag and saves
	 * it. A failure is retried after 10 seconds only when the request's tag is non-zero, that is
	 * when repeatRequest was true. A tag of 0 ends the attempt, and each retry checks the flag
	 * again before it sends.
	 */
	void sendHeartReward( final boolean repeatRequest ) {
		if( procHeartReward ) {
			ApiRequest apiRequest= new ApiRequest( AppState.getInstance().getContext(), PetUtils.getAPIUrl("ProcHeartReward") );
			apiRequest.setOnCommandResult( new Command.CommandListener() {
				@Override
				public void onCommandCompleted(Command command) {
					if( command.getErrorCode()== 0 ) {
						procHeartReward= false;
						saveToFile(AppState.getInstance().getContext());
					}
				    else if (command.getTag() != 0) {
						//오류가 난 경우 일정 시간 후 다시 시도해보자
						DelayedCommand cmd = new DelayedCommand(10000L);
						cmd.setOnCommandResult(new Command.CommandListener() {
							@Override
							public void onCommandCompleted(Command command) {
							    sendHeartReward(true);
							}
						});
						cmd.execute();
					}
				}
			});
			// The tag carries repeatRequest into the result listener above.
			apiRequest.setTag(repeatRequest ? 1 : 0);
			apiRequest.execute();
		}
	}
	
	/**
	 * The fail streak is updated first, so the save inside updateData or below includes it; for
	 * example two failed games and then a clear give 1, 2, then 0.
	 */
	public void applyCompleteResult( JSONObject jsonObject, boolean isClear ) {
		if( isClear )
			successiveFailCount= 0;
		else
			successiveFailCount++;

		if( jsonObject!= null )
			updateData(jsonObject);
		else
			//서버 결과가 없으면 변경된 실패 횟수만 저장
			saveToFile(AppState.getInstance().getContext());
	}
    
	//사용자의 랭킹 정보 변경
	public void updateMyRank( int rank ) {
		myRank= rank;
		
		saveToFile(AppState.getInstance().getContext());
		EventDispatcher.getInstance().dispatchEvent(85, null);
	}
	
	//유저가 가지고 있는 아이템 정보 변경
	public void updateMyItems( String csvItems, boolean changeNotified ) {
		if( csvItems== null )
			myItemCounts= null;
		else {
			// Each piece becomes one count in ItemType order, so "3,0,2" sets Timer 3, Cross 0 and
			// Combo 2; a piece that is not an integer throws NumberFormatException after the new
			// array has been assigned.
			String[] pieces= csvItems.split(",");
			myItemCounts= new int[pieces.length];
			for( int i= 0; i< pieces.length; i++ ) myItemCounts[i]= Integer.valueOf(pieces[i]);
		}
		// updateData passes false because it saves and dispatches once at its end.
		if( changeNotified ) {
			saveToFile(AppState.getInstance().getContext());
			EventDispatcher.getInstance().dispatchEvent(85, null);
		}
	}
	
	// 미션 시작 완료 처리
	public void updateStartMissionResult(JSONObject jobj) {
		// Keeps the current count when the response has no today value.
		today = JsonUtil.getJsonInt(jobj, "today", today);
		
		String csvItems= JsonUtil.getJsonString(jobj, "items");
		if( csvItems!= null)
			updateMyItems(csvItems, true);
	}
	
	//게임 정보 조회 완료시
	public void updateData( JSONObject jobj ) {
		
		// Server time of the response, 0 when absent; it is passed to GameConfig with the config
		// object.
		int currentServerTime= JsonUtil.getJsonInt(jobj, "updateDate", 0);
		
		if( jobj.has("lastRankDate")) lastRankDate= JsonUtil.getJsonInt(jobj, "lastRankDate", 0);
		
		JSONObject userObj= JsonUtil.getJsonObject(jobj, "user");
		if( userObj!= null ) {
			if( userObj.has("rank")) myRank= JsonUtil.getJsonInt(userObj, "rank", myRank);
			if( userObj.has("score")) myHighScore= JsonUtil.getJsonInt(userObj, "score", myHighScore);
			if( userObj.has("level")) MyProfile.getProfile().setGameLevel(JsonUtil.getJsonInt(userObj, "level", MyProfile.getProfile().getGameLevel()));
			if( userObj.has("heart")) MyProfile.getProfile().setHeart(JsonUtil.getJsonLong(userObj, "heart", MyProfile.getProfile().getHeart()));
			// Like the fields around it, items replaces the counts only when its key is present.
			if( userObj.has("items")) updateMyItems(JsonUtil.getJsonString(userObj, "items"), false);
			if (userObj.has("today")) today = JsonUtil.getJsonInt(userObj, "today", 0);
			if (userObj.has("clear")) clear = JsonUtil.getJsonInt(userObj, "clear", 0);
			if (userObj.has("totalToday")) totalToday = JsonUtil.getJsonInt(userObj, "totalToday", 0);
			if (userObj.has("totalClear")) totalClear = JsonUtil.getJsonInt(userObj, "totalClear", 0);
		}

		if( jobj.has("defaultTotal"))
			defaultTotal= JsonUtil.getJsonInt(jobj, "defaultTotal", 0);

		// The top-level items array holds item definitions, separate from the user's items string;
		// when present it replaces itemInfos completely, and when absent the old list is kept.
		JSONArray itemsObj= JsonUtil.getJsonArray(jobj, "items");
		if( itemsObj!= null ) {
			int count= itemsObj.length();
			itemInfos.clear();
			for( int i= 0; i< count; i++ ) {
				JSONObject itemObj= JsonUtil.getJsonObject(itemsObj, i);
				itemInfos.add( new GameItemInfo(itemObj) );
			}
		}

		JSONArray missionsObj= JsonUtil.getJsonArray(jobj, "missions");
		if( missionsObj!= null ) {
			int count= missionsObj.length();
			missions.clear();
			for( int i= 0; i< count; i++ ) {
				JSONObject missionObj= JsonUtil.getJsonObject(missionsObj, i);
				missions.add( new GameMission(missionObj) );
			}
		}

		// Only a present flag changes procHeartReward: "Y" sets it and starts a request, and any
		// other value clears it, so sendHeartReward then sends nothing.
		String str= JsonUtil.getJsonString(jobj, "procHeartReward");
		if( str!= null ) {
			procHeartReward= "Y".equals(str);
			sendHeartReward(false);
		}

		JSONObject configObj = JsonUtil.getJsonObject(jobj, "config");
		// Called even when the response has no config, in which case configObj is null.
		GameConfig.getInstance().updateConfig(configObj, currentServerTime);

		// One save and one event 85 cover all the changes above.
		saveToFile(AppState.getInstance().getContext());
		EventDispatcher.getInstance().dispatchEvent(85, null);
	}

	//무한 플레이 아이템을 즉시 적용해야하는 경우 사용
    public void addUnlimitedItem(JSONObject retData) {
        // Keeps the current limit when the response has no totalToday; a value of -1 makes
        // canPlayGame always true.
        totalToday= JsonUtil.getJsonInt(retData, "totalToday", totalToday);

        saveToFile(AppState.getInstance().getContext());
        EventDispatcher.getInstance().dispatchEvent(85, null);
    }
	
	//데이터가 변경되었으면 파일로 저장한다
	public void saveToFile( Context context ) {
		Bundle bundle= new Bundle();
		
		bundle.putInt("lastRankDate", lastRankDate);
		bundle.putInt("myHighScore", myHighScore);
		bundle.putInt("myRank", myRank);
		bundle.putIntArray("myItemCounts", myItemCounts);
		bundle.putParcelableArrayList("itemInfos", itemInfos);
		bundle.putParcelableArrayList("missions", missions);
		bundle.putInt("today", today);
		bundle.putInt("clear", clear);
		bundle.putInt("totalToday", totalToday);
		bundle.putInt("totalClear", totalClear);
		bundle.putInt("successiveFailCount", successiveFailCount);
		bundle.putLong("lastDay", lastDay);
		bundle.putString("todayPetId", todayPetId);
		bundle.putStringArray("puzzleIds", puzzleIds);
		bundle.putBoolean("isDayChanged", dayChanged);
		bundle.putBoolean("procHeartReward", procHeartReward);
		bundle.putInt("lastPlayedLevel", lastPlayedLevel);
		bundle.putInt("defaultTotal", defaultTotal);
		
		FileUtils.saveBundleToFile(bundle, getDataFilePath(context));
	}
	
	//지정된 아이템의 아이템 정보 데이터 획득
	public GameItemInfo getItemInfo( ItemType type ) {
		// Master has no item definition; its level comes from the profile instead.
		if( type== ItemType.Master ) return null;
		String itemId= getItemId(type);
		if( itemId== null ) return null;
		
		for( GameItemInfo info: itemInfos ) {
			if( itemId.equals(info.getItemId())) return info;
		}
		return null;
	}
	
	//지정된 아이템의 아이템 ID 획득
	public String getItemId( ItemType type ) {
		switch( type ) {
		case Timer: return "TM";
		case Cross: return "CR";
		case Combo: return "CB";
		case MagicPortion: return "MP";
		case Pig: return "KK";
		case Unlimited: return "UN";
		}
		// Master falls through to null.
		return null;
	}
	

	//지정된 아이템에 대해 나의 레벨 획득
	public int getMyItemLevel( ItemType type ) {
		if( type== ItemType.Master ) return MyProfile.getProfile().getMasterGrade();
		if( myItemCounts== null ) return 0;
		// Guards against a list shorter than the enum; with 4 counts, Pig (index 4) and every
		// later type read 0.
		if( type.ordinal()>= myItemCounts.length ) return 0;
		return myItemCounts[type.ordinal()];
	}
	
	//지정된 아이템의 최대 레벨에 도달했는지 확인
	public boolean isMyItemMaxLevel( ItemType type ) {
		int myLevel= getMyItemLevel(type);
		GameItemInfo info= getItemInfo(type);
		if( info== null ) return false;
		// With no definition an item never counts as maxed.
		return myLevel>= info.getMaxLevel();
	}
	
	public boolean hasItemLevel( ItemType type ) {
		if( type== ItemType.Master ) return false;
		GameItemInfo info= getItemInfo(type);
		if( info== null ) return false;
		// An item whose max level is 1 is treated as having no levels.
		return info.getMaxLevel()> 1;
	}
	
	//지정된 아이템의 정보를 획득
	public int getMyItemCount( ItemType type ) {
		// Counts and levels share one array, so this returns the same value as getMyItemLevel.
		return getMyItemLevel(type);
	}
    
    public float getMyItemEffect(ItemType type) {
    	GameItemInfo itemInfo= getItemInfo(type);
    	if( itemInfo== null ) return 0;
    	int level= getMyItemLevel(type);
    	// getEffect receives the raw level, which is 0 when the user has none.
    	return itemInfo.getEffect(level);
    }
	
	//미리 지정된 펫 ID를 기준으로 펫의 이미지, 조각 이미지 정보를 선정
	String[] getPetImageGroup( String petId ) {
		String filePrefix="g_";
		for( String[] idList: petGroups ) {
			for( String id: idList ) {
				if( petId.equals(id) ) {
					int index= 0;
					// Rows hold five ids, so the pet plus the four others fill the array exactly;
					// for example 1013 gives g_1013, g_1005, g_1015, g_1016, g_2004.
					String[] idGroup= new String[5];
					idGroup[index++]= filePrefix+petId;
					for( String id2: idList ) {
						if( id2.equals(petId)) continue;
						idGroup[index++]= filePrefix+id2;
					}
					return idGroup;
				}
			}
		}
		// Reached only for an id that is in no row; puzzleIds is then null, and getPuzzleImageList
		// picks again on each call.
		return null;
	}

	//오늘의 펫 선정
	void chooseTodayPet( long petChangedTime ) {
		lastDay= petChangedTime;
		Time t= new Time();
		t.set(lastDay);
		Random rand= new Random();
		String memberUid= MyProfile.getInstance().getMemberUid();
		// The seed joins the member uid with the year, the month (counted from 0) and the day of
		// lastDay, so picks on the same date give the same pet.
		String seed= "" + memberUid + t.year + t.month + t.monthDay;
		rand.setSeed( seed.hashCode());
		int petIndex= rand.nextInt(petIds.length);
		todayPetId= petIds[petIndex];
		puzzleIds= getPetImageGroup(todayPetId);
		saveToFile(AppState.getInstance().getContext());
	}
	
	public String[] getPuzzleImageList() {
		// Picks on first use when nothing was restored from the file.
		if( puzzleIds== null ) chooseTodayPet(ServerTimeUtil.getCurrentServerTime());
		return puzzleIds;
	}
	
	//오늘의 펫 ID 획득
	public String getTodayPetId() {
		if( todayPetId== null ) chooseTodayPet(ServerTimeUtil.getCurrentServerTime());
		return todayPetId;
	}
	
	//게임을 플레이할 수 있는 상황인지 판단
	public boolean canPlayGame() {
		// Otherwise play is allowed while today is below totalToday; with a limit of 5, plays 0 to
		// 4 pass and the fifth completed play blocks further play.
		if( totalToday== -1 ) return true;
		else
			return today< totalToday;
	}

	public int getToday(){
		return today;
	}

	public int getDefaultTotal(){
		return defaultTotal;
	}

	public int getTotalToday(){
		return totalToday;
	}

	public int getSuccesiveFailCount(){
		return successiveFailCount;
	}

	public int getClear(){
		return clear;
	}

	public int getTotalClear(){
		return totalClear;
	}

	public ArrayList<GameMission> getGameMissions(){
		return missions;
	}

	//index는 1부터 시작
	public GameMission getGameMission( int index ){
		// Index 1 maps to the first mission; 0, negatives and indexes past the end give null.
		int missionIndex= index- 1;
		if( missions== null || missionIndex< 0 || missionIndex>= missions.size() ) return null;
		return missions.get(missionIndex);
	}

	public int getMyHighScore(){
		return myHighScore;
	}

	public int getMyRank(){
		return myRank;
	}

	public int getLastRankDate(){
		return lastRankDate;
	}

	//업데이트한 날짜 정보 획득
	public int getUpdateDate() {
		return GameConfig.getInstance().getUpdateDate();
	}

	//최근에 플레이할 레벨 정보 지정
	public void setLastPlayedLevel( int level, boolean forceSave ) {
		// Skips all work when the level is unchanged; without forceSave the new value stays in
		// memory until some other method saves.
		if( lastPlayedLevel== level ) return;
		lastPlayedLevel= level;
		if( forceSave ) saveToFile(AppState.getInstance().getContext());
	}
	
	//최근에 플레이 레벨 정보 획득
	public int getLastPlayedLevel() {
		return lastPlayedLevel;
	}

	public void checkDayChange(){
		long serverTime= ServerTimeUtil.getCurrentServerTime();
		// lastDay is the time of the last pick, and it is 0 when nothing was saved, so the first
		// check after a fresh start sees a new day.
		if( DateTimeUtils.isSameDay(serverTime, lastDay))
			return;

		// Stays true and is saved by chooseTodayPet until resetDayChanged clears it.
		dayChanged= true;
		
		//오늘의 펫 재선정
		chooseTodayPet(serverTime);
	}
}
