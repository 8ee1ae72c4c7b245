package com.sollevel.statemachine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sollevel.device.DeviceIdentity;
import com.sollevel.l.logging.ConnectionLogger;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for all State Machines within OM
 */
public abstract class StateMachine extends HandlerThread {

  /**
   * Runs on this thread's looper, so every event and transition is processed serially on one
   * thread.
   */
  private class HandlerCallback implements Handler.Callback {

    /*
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(Message msg) {
      StateMachineEvent stateMachineEvent;

      // Returning false lets the Handler fall through to its own handleMessage, which does nothing
      // for this callback-based Handler.
      if (msg.obj == null) {
        ConnectionLogger.i(TAG, "received null StateMachineEvent");
        return false;
      }
      if (msg.obj instanceof StateMachineEvent) {
        stateMachineEvent = (StateMachineEvent)msg.obj;
      } else {
        ConnectionLogger.e(TAG, "received unidentified state event object");
        return false;
      }

      ConnectionLogger.i(TAG, String.format("received event: %s", stateMachineEvent.getName()));

      // Only the two known ids are processed; a message posted with another id is logged as
      // received but otherwise dropped.
      switch (msg.what) {
        case DELAYED_MSG_ID:
        case MY_EVENT:
          processEvent(stateMachineEvent);
          break;
      }

      return true;
    }
  }
  /** The default log tag, set on construction */
  String TAG = "OM.StateMachine";

  private static final int MY_EVENT = 91080;
  
  protected static final int DELAYED_MSG_ID = 90210;

  /** The Application context, set on construction */
  protected final Context mContext;

  /** The current state of the state machine */
  private com.sollevel.statemachine.State mCurrentState;

  /** The final state. The state machine destroys itself when this state is reached */
  private final com.sollevel.statemachine.State mFinalState;

  /** The initial state of the state machine */
  private final com.sollevel.statemachine.State mInitialState;

  /** Running status of this thread */
  private boolean mRunning = false;

  /** The previous state of the state machine */
  private com.sollevel.statemachine.State mPreviousState;

  /** The event handler */
  private Handler mEventHandler;

  /** Contains the states referenced by the added transitions */
  private HashMap<String, com.sollevel.statemachine.State> mStates;

  /** Timeouts configured per state */
  private HashMap<com.sollevel.statemachine.State, StateTimeout> mTimeouts;

  /** The internal state transition table */
  private TransitionTable mTransitionTbl;

  private Timer mStateTimer;

  /**
   * Constructor. Creates the states and builds the transition table.
   *
   * @param name The name of the state machine
   * @param logTag The Logging Label
   * @param context The Android application context
   */
  protected StateMachine(Context context, String name, String logTag) {
    super(name);

    setName(name);

    TAG = logTag;
    mContext = context;

    mTransitionTbl = new TransitionTable();
    mStates = new HashMap<String, com.sollevel.statemachine.State>();
    mTimeouts = new HashMap<com.sollevel.statemachine.State, StateTimeout>();

    // Order matters: states must exist before getInitialState, getFinalState and the transition
    // table refer to them, and all run before the subclass constructor body.
    createStates();
    mInitialState = getInitialState();
    mCurrentState = mInitialState;
    mFinalState = getFinalState();

    initializeTransitionTable();
  }

  private void destroyLooper() {
    synchronized (this) {
      // Pending and delayed events are dropped before quitting, so nothing queued is delivered
      // after shutdown.
      mEventHandler.removeMessages(MY_EVENT);
      mEventHandler.removeMessages(DELAYED_MSG_ID);
      // quitSafely lets already-due messages finish on newer platforms; older ones only have quit,
      // which discards the queue.
      if ( DeviceIdentity.getAndroidSdkVersion() >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
        mEventHandler.getLooper().quitSafely(); 
      } else {
        mEventHandler.getLooper().quit();
      }
      mEventHandler = null;
    }
  }

  /**
   * Get a new Handler instance, each time this is called
   *
   * @return The handler instance
   */
  private Handler getHandler() {
    // Each call builds a Handler without the callback, so runnables from execute bypass event
    // processing but share the same thread.
    return new Handler(getLooper());
  }

  /**
   * The state machine calls this method whenever a state's timeout expires
   *
   * @param state The state that timed out
   */
  private void onStateTimer(com.sollevel.statemachine.State state) {
    ConnectionLogger.i(TAG, String.format("timeout occurred for state: %s", state.getName()));

    state.onTimeout();
  }

  /**
   * This method is called whenever an event is received. A new state is computed for that event.
   * Note that onEvent is a reactive method rather than a proactive method
   *
   * @param event the event that was received
   */
  private void processEvent(StateMachineEvent event) {
    Transition trans = null;

    if (event == null) {
      ConnectionLogger.e(TAG, "Null event received!!!");
      return;
    }

    try {
      // A transition from the current state wins over one registered for AnyState.
      trans = mTransitionTbl.getNextTransition(mCurrentState, event);
    } catch (Exception e) {
      ConnectionLogger.i(TAG,
          String.format("No transition for event: %s, CurrentState: %s", event.getName(), mCurrentState));
    }
    if (trans != null) {
      // The subclass can veto a transition by returning false; the state is then unchanged.
      if (onEvent(event)) {
        com.sollevel.statemachine.State newState = trans.getToState();

        // Payload, context and accumulator move from event to target state before setNewState, so
        // onEnter already sees them.
        newState.setPayload(event.getPayload());
        newState.setContext(event.getContext());
        newState.setAccumulator(event.getAccumulator());

        setNewState(newState);
      } else {
        ConnectionLogger.e(TAG, String.format("Unable to transition to new state for event: %s", event.getName()));
      }
    } else if (!mTransitionTbl.isMyEvent(event)) {
      /*
       * events that are not part of this transition table are still handed to the subclass
       */
      onEvent(event);
    }
  }

  private void startStateTimer(com.sollevel.statemachine.State state) {

    final StateTimeout timeout = mTimeouts.get(state);
    if (timeout == null) {
      return;
    }

    // Only one state timer runs at a time; starting a new one cancels the previous.
    if (mStateTimer != null) {
      mStateTimer.cancel();
      mStateTimer = null;
    }
    mStateTimer = new Timer();
    mStateTimer.schedule(new TimerTask() {

      @Override
      public void run() {
        // Runs on the Timer's own thread, not the looper, so onTimeout is concurrent with event
        // processing.
        onStateTimer(timeout.getState());
      }
    },
        timeout.getTimeout() * 1000);

    ConnectionLogger.i(TAG, String.format("started timer for state: %s %d seconds", state.getName(),
        timeout.getTimeout()));
  }

  /**
   * Cancels the running state timer, if any
   */
  private void stopStateTimer() {
    if (mStateTimer != null) {
      // The cancelled Timer is left in the field; startStateTimer replaces it.
      mStateTimer.cancel();
    }
  }

  /**
   * Creates the event handler on this thread's looper.
   */
  private synchronized void waitTillReady() {
    // getLooper blocks until the started thread has prepared its looper, so events can be posted
    // once this returns.
    mEventHandler = new Handler(getLooper(), new HandlerCallback());
  }

  /**
   * Adds a state to the transition table. This is only needed in case where the client wishes to
   * print out the transition table to the log.
   *
   * @param state The state to be added
   */
  void addState(com.sollevel.statemachine.State state) {
    if (state == null) {
      return;
    }

    String name = state.getName();

    // First registration of a name wins; later instances with the same name are not stored.
    if (!mStates.containsKey(name)) {
      mStates.put(name, state);
    }
  }

  /**
   * Add a transition table entry for the given event to the state transition
   *
   * @param event The event class that triggers the transition
   * @param from The state the transition starts from
   * @param to The state the transition leads to
   */
  public void addTransition(Class<? extends StateMachineEvent> event, com.sollevel.statemachine.State from, com.sollevel.statemachine.State to) {

    if (from == null || to == null) {
      ConnectionLogger.e(TAG, "null parameter received. Either 'from' or 'to' state is null.");

      return;
    }
    Transition trans = new Transition(from, to);

    mTransitionTbl.addTransitionForEvent(trans, event);

    /*
     * Make a note of all the states in the state machine, this is for printing the transition table
     * to the log.
     */
    addState(from);
    addState(to);
  }

  /**
   * The client must implement this method and create any states and event acceptors that the
   * statemachine needs.<br>
   * This method is called within the constructor of the StateMachine Base class.
   */
  protected abstract void createStates();

  /**
   * Allows to put a task into the handler loop and execute.
   * @param task - A task to execute in the handler thread
   */
  public void execute(Runnable task) {
      // execute and postEvent refuse work before start and after shutdown.
      if (!mRunning){ 
    	  ConnectionLogger.w(TAG, "State machine is already stopped!!!");
    	  return;
      }

      getHandler().post(task);
    
  }
  
  /**
   * @return The Application context
   */
  public Context getAppContext() {
    return mContext;
  }

  /**
   * This method returns the current state
   *
   * @return The current state.
   */
  public final com.sollevel.statemachine.State getCurrentState() {
    return mCurrentState;
  }

  /**
   * This returns the final state.
   *
   * @return The final state
   */
  public abstract com.sollevel.statemachine.State getFinalState();

  /**
   * This returns the initial state.
   *
   * @return The initial state
   */
  public abstract com.sollevel.statemachine.State getInitialState();

  /**
   * This returns the previous state.
   *
   * @return The previous state, or null if there isn't one
   */
  public final com.sollevel.statemachine.State getPreviousState() {
    return mPreviousState;
  }

  /**
   * Builds the transition table that acts as the "brains" of the statemachine by calling
   * addTransition for each event and state pair.<br>
   * The client must implement this method and hook up the states and the event acceptors that the
   * statemachine needs.<br>
   * This method is called within the constructor of the StateMachine Base class.
   */
  protected abstract void initializeTransitionTable();

  /**
   * This method is called synchronously when the state machine is started at runtime. It lets the
   * initial state know that it has been entered
   */
  void onEnter() {
    mInitialState.onEnter();
  }

  /**
   * Called for every received event that has a transition, and for events unknown to the
   * transition table
   *
   * @param sme The received event
   * @return true if the transition for the event may take place
   */
  protected abstract boolean onEvent(StateMachineEvent sme);
  
  /**
   * This method is called when the state machine transitions to the final state. It lets the
   * final state know that it is exited and shuts the state machine down
   */
  void onExit() {
    mFinalState.onExit();
    shutdown();
  }

  /**
   * Posts an event at the end of the event queue
   *
   * @param event The state machine event that needs to be processed
   * @return true if the event was posted into the event queue
   */
  public boolean postEvent(StateMachineEvent event) {
    return postEvent(event, 0, MY_EVENT);
  }

  /**
   * Posts an event to the end of the event queue after a delay. If delay is < 1, the event is posted
   * immediately at the end of the queue
   *
   * @param event The event to be posted
   * @param delayMillis The delay
   * @return true if the event was posted into the event queue
   */
  public boolean postEvent(StateMachineEvent event, long delayMillis) {
    return postEvent(event, delayMillis, MY_EVENT);
  }

  /**
   * Posts an event to the end of the event queue after a delay. If delay is < 1, the event is posted
   * immediately at the end of the queue
   *
   * @param event The event to be posted
   * @param delayMillis The delay
   * @param messageId The id of the message
   * @return true if the event was posted into the event queue
   */
  public boolean postEvent(StateMachineEvent event, long delayMillis, int messageId) {
    boolean status;
    Handler handler;
    synchronized (this) {
      handler = mEventHandler;
    }
    // mRunning is set before the handler exists in start, so the null check covers that window.
    if (!mRunning || handler == null) {
      ConnectionLogger.e(TAG, "posting event on handler that does not exist");
      return false;
    }
    Message msg = Message.obtain(handler, messageId, event);
    // A zero or negative delay sends immediately at the end of the queue.
    if (delayMillis > 0) {
      status = handler.sendMessageDelayed(msg, delayMillis);
    } else {
      status = handler.sendMessage(msg);
    }
    
    return status;
    
  }

  /**
   * Removes event from queue
   *
   * @param id Id of event
   */
  protected void removeEvent(int id) {
    // Throws NullPointerException if called before start or after shutdown, since mEventHandler is
    // then null.
    if (mEventHandler.hasMessages(id)) {
      mEventHandler.removeMessages(id);
    }
  }

  /**
   * Change state synchronously
   *
   * @param newState The new state to change to
   */
  protected void setNewState(com.sollevel.statemachine.State newState) {
    // A self-transition is refused, so neither onExit nor onEnter runs and the state timer keeps
    // running.
    if (mCurrentState.equals(newState)) {
      ConnectionLogger.e(TAG, "not setting new state: current state and new state are same");
      return;
    }
    stopStateTimer();
    
    /* let the current state know that it's no more the
     * current state
     */
    mCurrentState.setActive(false);
    
    /*
     * Inform the current state that you are exiting and
     * give it a chance to clean up any resources that it has
     * acquired
     */
    mCurrentState.onExit();
   
    mPreviousState = mCurrentState;
    mCurrentState = newState;
    
    ConnectionLogger.i(TAG, String.format("%s => %s", mPreviousState.getName(), mCurrentState.getName()));
    
    newState.setActive(true);
    // The timer starts before onEnter, so a long onEnter counts against the timeout.
    startStateTimer(newState);

    newState.onEnter();
    
    // Reaching the final state runs its onExit immediately after onEnter and stops the looper.
    if (mCurrentState.equals(mFinalState)) {
      ConnectionLogger.i(TAG, "final state reached, exiting state machine");
      onExit();
    }
  }

  public final void setStateTimeout(com.sollevel.statemachine.State state, int seconds) {
    if (state == null) {
      return;
    }

    // Zero means no timeout; negative values are stored and would make Timer.schedule throw when
    // the state is entered.
    if (seconds == 0) {
      return;
    }

    StateTimeout timeout = mTimeouts.get(state);

    if (timeout != null) {
      ConnectionLogger.e(TAG, String.format(
          "timeout for state %s already exists, updating with new timeout %d seconds", state.getName(), seconds));
      // Replaces any earlier timeout for the same state; the latest call wins.
      mTimeouts.remove(state);
    }
    timeout = new StateTimeout(seconds, state);
    mTimeouts.put(state, timeout);
  }

  /**
   * This method shuts down the state machine's event loop
   */
  public void shutdown() {
    if (mRunning == false) {
      return;
    }
    destroyLooper();
    mRunning = false;
    ConnectionLogger.i(TAG, String.format("%s exited...", getName()));
  }

  @Override
  public void start() {
    if (mRunning == true) {
      return;
    }
    // Set before the thread starts so a second start call returns early.
    mRunning = true;
    
    ConnectionLogger.i(TAG, String.format("%s started...", getName()));
    super.start();
    // The handler is created before the initial state's onEnter, so that state can post events.
    waitTillReady();
    onEnter();
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append("StateMachine: ").append(getName()).append("\n");
    sb.append("Thread ID: ").append(super.getId()).append("\n");
    sb.append("CurrentState: ").append(mCurrentState).append("\n");
    sb.append("PreviousState: ").append(mPreviousState).append("\n");
    sb.append("TransitionTable").append("\n");
    sb.append(mTransitionTbl.toString()).append("\n");
    sb.append("\n");
    return sb.toString();
  }
}
