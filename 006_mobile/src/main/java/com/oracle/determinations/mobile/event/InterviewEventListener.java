/*
 * A callback interface for interview events. Every method may throw any checked exception, so
 * whatever calls the listeners must catch Exception. Screen events get an InterviewScreen, which
 * links back to its InterviewSession, while onCheckpoint gets only the raw snapshot bytes, not the
 * session.
 */
package com.oracle.determinations.mobile.event;

import com.oracle.determinations.mobile.model.InterviewScreen;
import com.oracle.determinations.mobile.model.InterviewSession;

/**
 * Receives the events of interviews run on the device. Listeners are registered with
 * MobileApplicationContext.addInterviewEventListener.
 */
public interface InterviewEventListener {

  void onStartInterview(InterviewSession interviewSession) throws Exception;

  void onResumeInterview(InterviewSession interviewSession) throws Exception;

  void beforeRenderScreen(InterviewScreen interviewScreen) throws Exception;

  void onDataChange(InterviewScreen interviewScreen) throws Exception;

  void onInterviewSubmit(InterviewSession interviewSession) throws Exception;

  /**
   * @param checkpointData the interview snapshot taken at the checkpoint
   */
  void onCheckpoint(byte[] checkpointData) throws Exception;

  void onRestart() throws Exception;

  void onExit(String exitReason) throws Exception;

}
