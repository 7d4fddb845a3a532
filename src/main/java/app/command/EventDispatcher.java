package app.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * 특정 이벤트 발생시 전달하는 클래스
 * 
 */

@SuppressWarnings("unused")
public class EventDispatcher {
	public interface EventObserver {
		void onEventDispatched(int eventId, Object param);
	}

	protected static EventDispatcher instance;

	protected EventDispatcher() {
	}

	protected Map<Integer, ArrayList<EventObserver>> observers = new HashMap<>();

	/**
	 * Release singleton instance
	 * */
	public static void free() {
		instance = null;
	}

	/**
	 * Singleton instance
	 * */
	public static EventDispatcher getInstance() {
		if (instance == null) {
			instance = new EventDispatcher();
		}
		return instance;
	}

	public void close() {
		observers.clear();
	}

	/**
	 * 특정 이벤트 발생시 등록된 observer의 onEventDispatched()를 호출
	 * 
	 * @param event
	 *            발생된 이벤트 아이디
	 * @param param
	 *            전달할 파라미터
	 * */
	public void dispatchEvent(int event, Object param) {
		final ArrayList<EventObserver> list = observers.get(event);
		if (list == null) {
			return;
		}
		EventObserver[] arr = list.toArray(new EventObserver[0]);
		for (int i = 0; i < arr.length; i++) {
			arr[i].onEventDispatched(event, param);
		}
	}

	/**
	 * 이벤트 dispatch receiver 등록
	 * 
	 * @param observer
	 *            receiver
	 * */
	public void registerObserver(int event, EventObserver observer) {
		ArrayList<EventObserver> list = observers.get(event);
		if (list == null) {
			list = new ArrayList<EventObserver>();
			observers.put(event, list);
		}
		list.add(observer);
	}

	/**
	 * 이벤트 dispatch receiver 등록 해제
	 * 
	 * @param observer
	 *            receiver
	 * */
	public void unregisterObserver(int event, EventObserver observer) {
		final ArrayList<EventObserver> list = observers.get(event);
		if (list == null) {
			return;
		}
		list.remove(observer);
		if (list.size() == 0) {
			observers.remove(event);
		}
	}
}
