/*
 * Turns Android MotionEvents into a per-tick batch of fixed-size touch records in a byte buffer,
 * which the caller reads through getTouchOutputBuffer. onTouchEvent holds eventLock and maps each
 * pointer id below TOUCH_SESSION_MAX to the TouchSession with the same index. Sessions take
 * TouchEvent objects from mEventPool and append them to mEventList. procTouch serializes that
 * list, returns the objects to the pool and brings in deferred events. A cancel or an oversize
 * list replaces the tick with a single cancelled record. When hasTouchCB is set, every sample also
 * goes straight to the native hookCB.
 */
package com.dalritra.gof2d.sys;

import android.view.MotionEvent;

import java.util.ArrayList;

public class GofTouch implements IGofTouch
{
	@Override
	public Object			getLock(){ return eventLock;}
	private Object eventLock=new Object();
	private boolean isMultiTouchEnabled		= true;
	/**
	 * Requested mode. procTouchImpl copies it into isMultiTouchEnabled only at its end, so
	 * enableMultiTouch takes effect from the next tick.
	 */
	private boolean multiTouchEnabledForNext	= true;
	/**
	 * Number of alive sessions. Checked against TOUCH_SESSION_MAX for new downs, and against zero
	 * when multi-touch is off.
	 */
	private int mBusySessionCount			= 0;
	// count byte + 16 events * 10 bytes
	private byte	touchOutputBuffer[]					= new byte[GofDefine.TOUCH_OUTPUT_BUFFER_MAX];
	private TouchSession[]		mSessionBusyPool	= new TouchSession[GofDefine.TOUCH_SESSION_MAX];
	/**
	 * TOUCH_EVENT_MAX preallocated objects move between mEventPool and mEventList, so steady input
	 * allocates nothing.
	 */
	private ArrayList<TouchEvent>	mEventPool		= new ArrayList<TouchEvent>();
	private ArrayList<TouchEvent>	mEventList		= new ArrayList<TouchEvent>();
	/**
	 * Holds ENDED events that found no pooled object. procTouchImpl copies them into pooled
	 * objects for the following tick, and any that still find none are dropped.
	 */
	private ArrayList<TouchEvent>	mEventListForNextTick		= new ArrayList<TouchEvent>();
	/**
	 * Static, so the setting is shared by every GofTouch instance.
	 */
	private static boolean hasTouchCB			= false;
	/**
	 * Set by ACTION_CANCEL and consumed by the next procTouchImpl.
	 */
	boolean isCanceled = false;



	public GofTouch(GofManagerBase in_mgr)
	{
		int i;
		for (i = 0; i < GofDefine.TOUCH_SESSION_MAX; ++i)
		{
			mSessionBusyPool[i] = new TouchSession(i);
		}
		mBusySessionCount = 0;
		for (i = 0; i < GofDefine.TOUCH_EVENT_MAX; ++i)
		{
			mEventPool.add(new TouchEvent());
		}
	}
	

	@Override
	public void enableMultiTouch(boolean inEnable)
	{
		synchronized(eventLock)
		{
			multiTouchEnabledForNext = inEnable;
		}
	}
	@Override
	public boolean isEnabledMultiTouch()
	{
		synchronized(eventLock)
		{
			return multiTouchEnabledForNext;
		}
	}

	
	public void SetWhetherHasTouchCB(boolean in_b)
	{
		hasTouchCB=in_b;
	}

	

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		synchronized(eventLock)
		{
			int action_value = ev.getAction();
			int action_kind = action_value & MotionEvent.ACTION_MASK;
			int pointer_id, touched_count = ev.getPointerCount();
			{
				// Pointer index of the acting pointer. For ACTION_MOVE and single-pointer actions
				// the index bits are zero, so this is 0.
				int real_action_index = (action_value >> MotionEvent.ACTION_POINTER_ID_SHIFT);
				pointer_id = ev.getPointerId(real_action_index);
				// Slots are indexed by pointer id, so the whole event is ignored when the pointer
				// at this index has an id at or above TOUCH_SESSION_MAX. This includes a MOVE for
				// other pointers and a CANCEL.
				if (pointer_id < GofDefine.TOUCH_SESSION_MAX)
				{

					TouchSession session;
					switch (action_kind)
					{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						// A down is dropped when every slot is busy, or when multi-touch is off
						// and a session is already running. That pointer then has no session, so
						// its later moves and up are ignored.
						if (mBusySessionCount >= GofDefine.TOUCH_SESSION_MAX)
						{ // invalid
							break;
						}
						if (!isMultiTouchEnabled && mBusySessionCount > 0)
						{ 
							break;
						}
						if (pointer_id < GofDefine.TOUCH_SESSION_MAX)
						{
							session = mSessionBusyPool[pointer_id];
							// A down for a slot that is already alive adds nothing and leaves the
							// count unchanged.
							if (!session.isAlive)
							{
								session.isAlive = true;
								session.addEvent(TouchEvent.TOUCHEVT_BEGAN, (int)ev.getX(real_action_index), (int)ev.getY(real_action_index), ev.getEventTime());
								++mBusySessionCount;
							}
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						if (pointer_id < GofDefine.TOUCH_SESSION_MAX)
						{
							session	= mSessionBusyPool[pointer_id];
							// When the pointer index is not below the busy count, the session is
							// only marked not alive: no ENDED event is queued and
							// mBusySessionCount is left unchanged.
							if (real_action_index >= mBusySessionCount)
							{ // invalid
								if (session.isAlive)
								{
									session.isAlive = false;
								}
								break;
							}
							if (session.isAlive)
							{
								session.addEvent(TouchEvent.TOUCHEVT_ENDED, (int)ev.getX(real_action_index), (int)ev.getY(real_action_index), ev.getEventTime());
								session.isAlive = false;
								--mBusySessionCount;
								if (mBusySessionCount < 0)
								{
									mBusySessionCount = 0;
								}
							}
						}
						break;
					case MotionEvent.ACTION_MOVE:
						{
							TouchSession sessionBusy;
							int hcount = ev.getHistorySize();
							// Every pointer in the event is walked, not just the acting one. For
							// each alive session the historical samples are fed oldest first, then
							// the current position, so addMoveEvent sees increasing times.
							for (int k = 0; k < touched_count; ++k)
							{
								int temp_id = ev.getPointerId(k);
								if (temp_id < GofDefine.TOUCH_SESSION_MAX)
								{
									sessionBusy = mSessionBusyPool[ev.getPointerId(k)];
									if (sessionBusy.isAlive)
									{
										if (hcount > 0)
										{
											for (int hi = 0 ; hi < hcount ; hi++)
											{
												sessionBusy.addMoveEvent(
													(int)ev.getHistoricalX(k, hi), 
													(int)ev.getHistoricalY(k, hi),
													ev.getHistoricalEventTime(hi));
											}
										}
										sessionBusy.addMoveEvent((int)ev.getX(k), (int)ev.getY(k), ev.getEventTime());
									}
								}
							}
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						{
						if( GofTouch.hasTouchCB )
						{
							hookCB(0, TouchEvent.TOUCHEVT_CANCELLED, 0, 0, 0, 0);
						}
						// The cancel is reported at the next procTouch, not here, and sessions
						// stay alive until then.
						isCanceled = true;
						MyLog.d("TOUCH", String.format("Touch Canceled"));
						}
						break;
					default:
						break;
					}
				} // valid pointer_id
			}
			// Always consumes the event, even when it was ignored.
			return true;
		}
	}


	
	private void readyTouchOutput()
	{
		touchOutputBuffer[0] = 0;
	}
	
	@Override
	public int procTouch()
	{
		readyTouchOutput();
		synchronized(eventLock)
		{
	
			procTouchImpl();
		}
		// The count is read back from the signed first byte. The records follow at offset 1, each
		// SERIALIZE_BYTECOUNT bytes long.
		return (int) touchOutputBuffer[0];
	}
	
	@Override
	public int procTouchWithNoLock()
	{
		readyTouchOutput();
		procTouchImpl();
		return (int) touchOutputBuffer[0];
	}
	
	private void procTouchImpl()
	{
		int evtcount = mEventList.size();
		int wi = 0;
		// Either case discards everything queued and resets all sessions. In place of the batch it
		// emits one CANCELLED record with session 0 and zeroed coordinates.
		if (isCanceled || evtcount > GofDefine.TOUCH_EVENT_MAX)
		{
			isCanceled = false;
			clearSessionsImpl();
			// Cancel Procedure
			evtcount = 1;
			TouchEvent	e = new TouchEvent();
			e.session_id = 0;
			e.evtkind = TouchEvent.TOUCHEVT_CANCELLED;
			
			touchOutputBuffer[wi++] = (byte)evtcount;
			for (int i = 0; i < evtcount; ++i)
			{
				e.serialize(wi, touchOutputBuffer);
				wi += TouchEvent.SERIALIZE_BYTECOUNT;
			}	
			
		}
		else
		{
			touchOutputBuffer[wi++] = (byte)evtcount;
			int i;
			for (i = 0; i < evtcount; ++i)
			{
				mEventList.get(i).serialize(wi, touchOutputBuffer);
				wi += TouchEvent.SERIALIZE_BYTECOUNT;
			}
		}
		// Serialized events return to the pool before the deferred ENDED events are moved in, so
		// those can reuse the objects just freed.
		while(mEventList.size() > 0)
		{
			mEventPool.add(mEventList.remove(0));
		}
		while(mEventListForNextTick.size() > 0 && mEventPool.size() > 0)
		{
			TouchEvent	re = mEventPool.remove(0);
			re.CopyFrom(mEventListForNextTick.remove(0));
			mEventList.add(re);
		}
		mEventListForNextTick.clear();
		isMultiTouchEnabled	= multiTouchEnabledForNext;
	}
	
	
	@Override
	public byte[] getTouchOutputBuffer()
	{
		return touchOutputBuffer;
	}
	
	@Override
	public void clearSessions()
	{
		synchronized(eventLock)
		{
			clearSessionsImpl();
			// Zeroing the count byte means a reader of the buffer sees no events until the next
			// procTouch.
			touchOutputBuffer[0] = 0;
		}
	}
	
	private void clearSessionsImpl()
	{
		while(mEventList.size() > 0)
		{
			mEventPool.add(mEventList.remove(0));
		}
		mEventListForNextTick.clear();
		mBusySessionCount = 0;
		int i;
		for (i = 0; i < GofDefine.TOUCH_SESSION_MAX; ++i)
		{
			mSessionBusyPool[i].isAlive = false;
		}
	}




	/**
	 * Implemented in native code. Receives the session id, event kind, current position and the
	 * session's previous position.
	 */
	private native void hookCB(int sessionId,int evtKind, int x,int y,int befx,int befy);




	//=================================================================================//
	//=================================================================================//
	//=================================================================================//


	class TouchEvent
	{
		public final static int TOUCHEVT_BEGAN     = 1;
		public final static int TOUCHEVT_ENDED     = 2;
		public final static int TOUCHEVT_HOVER     = 4;
		public final static int TOUCHEVT_CANCELLED = 16;
		/**
		 * Must match the byte count written by serialize and the unit size in GofDefine.TOUCH_OUTPUT_BUFFER_MAX.
		 */
		private final static int SERIALIZE_BYTECOUNT = GofDefine.TOUCH_UNIT_SIZE;

		/**
		 * tx/ty hold the new position and befx/befy the session's previous one, which is
		 * Integer.MIN_VALUE when there was none.
		 */
		private int session_id , befx,befy,tx, ty, evtkind;
		
		public void CopyFrom(TouchEvent t)
		{
			session_id = t.session_id;
			evtkind = t.evtkind;
			tx = t.tx;
			ty = t.ty;
			befx = t.befx;
			befy = t.befy;
		}

		public void serialize(int offset, byte outBuffer[])
		{
			// Writes session id and kind as one byte each, then tx, ty, befx and befy as 16-bit
			// little-endian values. Only the low 16 bits of each coordinate survive, so
			// Integer.MIN_VALUE becomes 0x00 0x00. The event time is not written.
			outBuffer[offset++] = (byte)(session_id & 0xFF);
			outBuffer[offset++] = (byte)(evtkind & 0xFF);
			outBuffer[offset++] = (byte)(tx & 0xFF);
			outBuffer[offset++] = (byte)((tx >> 8) & 0xFF);
			outBuffer[offset++] = (byte)(ty & 0xFF);
			outBuffer[offset++] = (byte)((ty >> 8) & 0xFF);
			outBuffer[offset++] = (byte)(befx & 0xFF);
			outBuffer[offset++] = (byte)((befx >> 8) & 0xFF);
			outBuffer[offset++] = (byte)(befy & 0xFF);
			outBuffer[offset++] = (byte)((befy >> 8) & 0xFF);
		}

	}
	class TouchSession
	{
		private boolean isAlive;
		private int session_id;
		private int pointer_id;
		/**
		 * Last queued position. It is reset to Integer.MIN_VALUE after an ENDED, so the next BEGAN
		 * carries no previous position.
		 */
		private int saved_x = Integer.MIN_VALUE, saved_y = Integer.MIN_VALUE;
		/**
		 * Time of the last BEGAN/ENDED or accepted move sample. addMoveEvent measures its minimum
		 * spacing from it.
		 */
		private long 	event_time_msec;
		public TouchSession(int in_session_id)
		{
			session_id = in_session_id;
			isAlive = false;
		}

		private void addEvent(int evtkind, int x, int y,long in_event_time_msec)
		{
			// The native callback fires before any pooling, so it also sees events that are then
			// dropped.
			if(hasTouchCB)
			{
				hookCB(session_id,evtkind, x, y,saved_x,saved_y);
			}

			ArrayList<TouchEvent> targetPool = mEventList;
			TouchEvent evt;
			// With the pool empty, non-ENDED events are dropped. For an ENDED, mEventList is
			// scanned from the newest entry, and the first HOVER met (of any session) is taken
			// over. If an event of this session is met first, a pending BEGAN is removed so the
			// touch vanishes; otherwise the ENDED is dropped. Example: with [HOVER s0, BEGAN s1],
			// an ENDED for s1 removes BEGAN s1 and queues nothing. With [BEGAN s1, HOVER s0], it
			// reuses HOVER s0.
			if (mEventPool.size() < 1)
			{
				if (evtkind != TouchEvent.TOUCHEVT_ENDED)
				{
					return;
				}
				// over run !!!
				// remove last touch_move 
				TouchEvent chk;
				evt = null;
				int i;
				for (i = mEventList.size() - 1; i >= 0; --i)
				{
					chk = mEventList.get(i);
					if (chk.evtkind == TouchEvent.TOUCHEVT_HOVER)
					{
						mEventList.remove(i);
						evt = chk;
						break;
					}
					if (chk.session_id == session_id)
					{
						if (chk.evtkind == TouchEvent.TOUCHEVT_BEGAN)
						{
							mEventList.remove(i);
							mEventPool.add(chk);
						}
						return;
					}
				}
				// Neither a HOVER nor an event of this session was found, so a fresh object goes
				// to mEventListForNextTick and is delivered one tick later.
				if (evt == null)
				{
					targetPool = mEventListForNextTick;
					evt = new TouchEvent();
				}
			}
			else
			{
				evt = mEventPool.remove(0);
			}
			
			event_time_msec	= in_event_time_msec;
			evt.session_id = session_id;
			evt.evtkind = evtkind;
			evt.tx = x;
			evt.ty = y;
			evt.befx = saved_x;
			evt.befy = saved_y;
			if (evtkind == TouchEvent.TOUCHEVT_ENDED)
			{
				saved_x = saved_y = Integer.MIN_VALUE;
			}
			else
			{
				saved_x = x;
				saved_y = y;
			}
			
			targetPool.add(evt);
		}
		
		
		private void addMoveEvent(int x, int y, long in_event_time_msec)
		{
			if(hasTouchCB)
			{
				hookCB(session_id,TouchEvent.TOUCHEVT_HOVER, x, y, saved_x,saved_y);
			}
			// A move is queued only when the position changed and at least
			// TOUCH_MIN_MSEC_FOR_MOVE_EVENT has passed since the last recorded time. Otherwise
			// only the native callback sees the sample.
			if (in_event_time_msec - event_time_msec >= GofDefine.TOUCH_MIN_MSEC_FOR_MOVE_EVENT)// about 60fps...
			{
				if (saved_x != x || saved_y != y)
				{
				
					// The time advances even when the pool is empty, so a dropped move still
					// delays the next one. saved_x/saved_y keep the last queued position.
					event_time_msec = in_event_time_msec;
					if (mEventPool.size() < 1)
					{
						// ignore...
					}
					else
					{
						
						TouchEvent evt = mEventPool.remove(0);
						evt.session_id = session_id;
						evt.evtkind = TouchEvent.TOUCHEVT_HOVER;
						evt.tx = x;
						evt.ty = y;
						evt.befx = saved_x;
						evt.befy = saved_y;
						saved_x = x;
						saved_y = y;

						mEventList.add(evt);
					}
				}
			}
		}
		
	}
}
