/*
 * Pairs an engine screen with the device's InterviewSession so that listeners can reach both.
 * getId delegates to the engine screen, so a null screen fails there with a NullPointerException.
 */
package com.oracle.determinations.mobile.model;

/**
 * A screen of an interview running on the device, as interview event listeners see it.
 */
public class InterviewScreen {

  /**
   * The engine's class has the same simple name as this class, which is why its type is written
   * fully qualified.
   */
  private com.oracle.determinations.interview.engine.screens.InterviewScreen screen;
  private InterviewSession session;

  public InterviewScreen(com.oracle.determinations.interview.engine.screens.InterviewScreen screen,
      InterviewSession session) {
    this.screen = screen;
    this.session = session;
  }

  public String getId() {
    return screen.getId();
  }

  /**
   * @return the interview the screen belongs to
   */
  public InterviewSession getInterviewSession() {
    return session;
  }

  /**
   * @return the engine's screen
   */
  public com.oracle.determinations.interview.engine.screens.InterviewScreen getScreen() {
    return screen;
  }

}
