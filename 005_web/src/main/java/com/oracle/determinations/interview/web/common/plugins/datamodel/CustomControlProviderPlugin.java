package com.oracle.determinations.interview.web.common.plugins.datamodel;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlContainer;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.CustomControl;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionPlugin;

/**
 * <p>A session plugin that can supply a {@link CustomControl} for an {@link InterviewControl}
 * on a screen.</p>
 **/
public interface CustomControlProviderPlugin extends PlatformSessionPlugin {

	/**
	 * <p>Provides a {@link CustomControl} for the given {@link InterviewControl}.</p>
	 *
	 * @param ctl The {@link InterviewControl} currently being rendered.
	 * @param parentContainer The parent {@link ControlContainer}.
	 * @param parentScreen The parent {@link NativeScreen}.
	 * @return The {@link CustomControl} for {@code ctl}.
	 **/
	public CustomControl getControl(final InterviewControl ctl, final ControlContainer parentContainer, final NativeScreen parentScreen);

}
