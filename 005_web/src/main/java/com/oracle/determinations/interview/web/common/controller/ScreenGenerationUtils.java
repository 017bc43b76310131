/*
 * Builds navigation data for an interview screen by walking the goal's screen order. A first walk
 * builds a progress list of stages and screens, marking each as active, visited, complete or in
 * the future. A second walk over that list picks the stages to display, the active stage's
 * screens, the back-button target and a fence flag, and stores them as named properties.
 * Separately, dynamic state rules become control rules after every control, nested ones included,
 * is indexed by raw id.
 */
package com.oracle.determinations.interview.web.common.controller;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemContainerInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderScreenInstance;
import com.oracle.determinations.interview.engine.screens.ControlStateRule;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.screens.ShowScreenState;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.Control;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlContainer;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlRule;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ProgressItem;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.OPAExtendedProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class ScreenGenerationUtils
{

	/**
	 * Reads visit history from ctx and the screen order from goal, writes results into
	 * additionalProperties, and may call makeUnsubmitable on screen; the current screen is matched
	 * by id.
	 */
	static void augmentForNavigation(NativeScreen screen, OPAExtendedProperties additionalProperties,InterviewGoal goal, SessionContext ctx)
	{
		InterviewScreen iScreen = screen.getInterviewScreen();

		ArrayList<ProgressItem> progress = new ArrayList<ProgressItem>();

		ScreenOrderInstance screenOrder = goal.getScreenOrderInstance();

		// First pass: the last screen in order that ctx reports as visited, or null if none;
		// reaching it in the second pass sets afterLastVisited.
		ScreenOrderScreenInstance lastVisitedScreen = null;

		for (Iterator<ScreenOrderItemInstance> visitItr = screenOrder.getAllItems().iterator(); visitItr.hasNext();)
		{
			ScreenOrderItemInstance itemInstance = visitItr.next();
			if (itemInstance instanceof ScreenOrderScreenInstance)
			{
				ScreenOrderScreenInstance sosi = (ScreenOrderScreenInstance)itemInstance;
				if (ctx.hasVisitedScreen(sosi.getScreen().getId()))
				{
					lastVisitedScreen = sosi;
				}
			}
		}

		// With nothing visited, every position counts as after the last visited screen.
		boolean afterLastVisited = false;
		// True until the first listed unvisited screen is met; in linear interviews later
		// unvisited screens are then hidden.
		boolean scanningForUnvisitedScreen = true;

		if (lastVisitedScreen == null)
		{
			afterLastVisited = true;
		}

		ProgressItem currentStage = null;

		boolean stageComplete = true;

		boolean pastSubmitFence = false;
		boolean interviewComplete = true;

		boolean isRandomAccess = ctx.getInterviewSession().isRandomAccessInterview();

		for (Iterator<ScreenOrderItemInstance> orderItr = screenOrder.getAllItems().iterator(); orderItr.hasNext();)
		{
			ScreenOrderItemInstance itemInstance = orderItr.next();
			if (itemInstance instanceof ScreenOrderItemContainerInstance)
			{
				ScreenOrderItemContainerInstance stageOrderItem = (ScreenOrderItemContainerInstance)itemInstance;
				ProgressItem stage = new ProgressItem(stageOrderItem,ctx.getInterviewSession());
				stage.setStage(true);

				// Future in random access once an unvisited submit screen came before; in linear
				// mode once both the last visited and the first unvisited listed screen are
				// behind.
				boolean isFuture = isRandomAccess ? pastSubmitFence : (afterLastVisited && !scanningForUnvisitedScreen);
				stage.setFutureStage(isFuture);

				progress.add(stage);

				// The previous stage is closed using the new stage's future flag, so it is
				// incomplete whenever the new stage is future.
				if (currentStage != null)
				{
					currentStage.setIsComplete(!isFuture && stageComplete);
				}

				currentStage = stage;
				stageComplete = true;
			}
			else
				if (itemInstance instanceof ScreenOrderScreenInstance)
				{
					ScreenOrderScreenInstance sosi = (ScreenOrderScreenInstance)itemInstance;
					boolean hasVisited = ctx.hasVisitedScreen(sosi.getScreen().getId());
					// Complete only if visited and hasEditableUnknownRelevant is false.
					boolean complete = !sosi.hasEditableUnknownRelevant() && hasVisited;

					boolean showScreen = isRandomAccess ? (sosi.shouldShow() && !pastSubmitFence) : (sosi.shouldShow() && (hasVisited || scanningForUnvisitedScreen));

					// Listed if shown, or visited and not set to HIDE, or it is the current
					// screen; the current screen and its stage are marked active.
					if (showScreen || (hasVisited && sosi.getScreen().getShowScreenState() != ShowScreenState.HIDE) || ( sosi.getScreen().getId().equals(iScreen.getId())) )
					{
						ProgressItem item = new ProgressItem(sosi,ctx.getInterviewSession());
						if ( sosi.getScreen().getId().equals(iScreen.getId()) )
						{
							item.setActive(true);
							currentStage.setActive(true);
						}
						String goalState = goal.getId()+"~"+sosi.getScreen().getId();
						String itemScreenId = sosi.getScreen().getId();
						item.setURL(URIUtils.generateInvestigateURI(ctx,goalState,itemScreenId));
						item.setScreenId(itemScreenId);
						progress.add(item);
						// The first listed unvisited screen ends the scan, so in linear mode later
						// stages may become future.
						if (scanningForUnvisitedScreen && !hasVisited)
						{
							scanningForUnvisitedScreen = false;
						}

						ScreenAction screenAction = sosi.getScreen().getScreenAction();
						// In random access the first listed unvisited SUBMIT screen sets the
						// fence, hiding later screens; if it is the current screen and any earlier
						// listed screen is incomplete, it cannot be submitted.
						if (isRandomAccess && !pastSubmitFence && screenAction == ScreenAction.SUBMIT && !hasVisited)
						{
							pastSubmitFence = true;
							if (sosi.getScreen().getId().equals(iScreen.getId()) && !interviewComplete)
							{
								screen.makeUnsubmitable();
							}
						}

						stageComplete &= complete;
						interviewComplete &= complete;
						item.setIsComplete(complete);

						// A STOP screen ends the walk; nothing after it is listed.
						if (screenAction == ScreenAction.STOP)
						{
							break;
						}
					}
					if (sosi == lastVisitedScreen)
					{
						afterLastVisited = true;
					}
				}

		}

		boolean isFuture = isRandomAccess ? pastSubmitFence : (afterLastVisited && !scanningForUnvisitedScreen);
		currentStage.setIsComplete(!isFuture && stageComplete);

		ProgressItem backScreen = null;

		boolean inActiveStage = false;
		ArrayList<ProgressItem> progressStages = new ArrayList<ProgressItem>();
		ArrayList<ProgressItem> progressCurrentStageScreens = new ArrayList<ProgressItem>();

		ProgressItem lastScreen = null;

		String interviewFence = ctx.getInterviewFence();
		boolean currentScreenSeen = false;
		boolean currentScreenBeforeFence = false;

		// Second pass over the finished list: stages to display, the active stage's screens, the
		// back target and the fence position.
		for (int idx = 0; idx < progress.size(); idx++)
		{
			ProgressItem item = progress.get(idx);
			if (item.isStage())
			{
				inActiveStage = item.isActive();

				ProgressItem next = null;

				if (idx + 1 < progress.size())
				{
					next = progress.get(idx + 1);
				}

				// list stages that are in the future or directly followed by a screen
				if (item.isFutureStage() || (next != null && !next.isStage()))
				{
					progressStages.add(item);

					// A listed stage other than the active one takes the URL of the item that
					// follows it.
					if (next != null && !item.isActive())
					{
						item.setURL(next.getURL());
					}
				}
			}
			else{
				if (item.isActive())
				{
					// The back target is the listed screen just before the active one, unless it
					// is the interview fence; for [s1, s2 active] it is s1.
					if (lastScreen != null && (interviewFence == null || !lastScreen.getScreenId().equals(interviewFence)))
					{
						backScreen = lastScreen;
					}
					currentScreenSeen = true;
				}
				// True when the fence screen is the current screen or comes after it in the list.
				if (interviewFence != null && interviewFence.equals(item.getScreenId()) )
				{
					if (currentScreenSeen)
					{
						currentScreenBeforeFence = true;
					}
				}

				if (inActiveStage)
				{
					progressCurrentStageScreens.add(item);
				}

				lastScreen = item;
			}
		}

		if (progressStages.size() == 1)
		{
			progressStages = new ArrayList<ProgressItem>(0); // a single stage is not displayed
		}

		additionalProperties.setProperty("progress", progress);
		additionalProperties.setProperty("progress-has-stages", progressStages.size() > 0);
		additionalProperties.setProperty("progress-stages", progressStages);
		additionalProperties.setProperty("progress-stagescreens", progressCurrentStageScreens);
		// With no back target the URL is an empty string and back-button-has-url is false.
		additionalProperties.setProperty("back-button-url", backScreen != null ? backScreen.getURL() : "");
		additionalProperties.setProperty("back-button-has-url", backScreen != null);
		additionalProperties.setProperty("screen-before-fence",currentScreenBeforeFence);
	}

	/**
	 * Empty rules give an empty list without scanning controls; otherwise one ControlRule per
	 * rule, in rule order, each built against the id-to-control map.
	 */
	static ArrayList<ControlRule> generateDynamicConditions(List<ControlStateRule> dynamicRules, NativeScreen screen)
	{
		ArrayList<ControlRule> controlRules = new ArrayList<ControlRule>();
		if (dynamicRules.size() > 0)
		{
			HashMap<String,Control> engineCtrls = new HashMap<String,Control>();
			gatherControls(screen,engineCtrls);
			for (ControlStateRule rule: dynamicRules)
			{
				controlRules.add(ControlRule.build(rule,engineCtrls));
			}
		}
		return controlRules;
	}

	/**
	 * Depth-first over the container tree; a control sharing a raw id with an earlier one replaces
	 * it in the map.
	 */
	private static void gatherControls(ControlContainer container, HashMap<String,Control> ctrlsById)
	{
		for (Control ctrl : container.getControls())
		{
			ctrlsById.put(ctrl.getRawId(),ctrl);
			if (ctrl instanceof ControlContainer)
			{
				gatherControls((ControlContainer)ctrl,ctrlsById);
			}
		}
	}


}
