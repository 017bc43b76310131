package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.HorizontalAlignment;
import com.oracle.determinations.interview.engine.screens.ImageInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;

/**
 * ImageControl implementation
 */
public final class ImageControl extends LocalEngineControl {
	
	/* Implementation specific fields */
	private final String url;
	private final String fileName;
	private final int height;
	private final String link;
	private final HorizontalAlignment hAlign;
	
	/**
	 * Construct an ImageControl
	 * 
	 * @param ctrl InterviewControl to base the control on
	 * @param parent Parent control	
	 * @param screen Owner screen
	 */
	public ImageControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
		super(ctrl, parent, screen);
	
		// The cast is unchecked, so passing any other control type throws ClassCastException from
		// the constructor.
		ImageInterviewControl imgCtrl = (ImageInterviewControl)ctrl;
		
		this.url = imgCtrl.getImageUrl();
		this.fileName = imgCtrl.getImageFileName();
		// A height of zero or less is treated as unset; getHeight then returns null.
		this.height = imgCtrl.getControlHeight();
		this.link = imgCtrl.getLinkAddress();
		this.hAlign = imgCtrl.getHorizontalAlign();
	}
	
	
	/**
	 * Return the URL of the image
	 * 
	 * @return URL of the image
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * Return the file name (scripting name) of the image
	 * 
	 * @return File name of the image
	 */
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * Return the hyperlink address to be followed when clicking on the image
	 * 
	 * @return Hyperlink address
	 */
	public String getLink() {
		return link;
	}
		
	/**
	 * Return the horizontal alignment of the image
	 * 
	 * @return Horizontal alignment
	 */
	public HorizontalAlignment getHorizontalAlign() {
		return hAlign;
	}
	
	/**
	 * Returns the height of the image from the Interview Screen. 
	 * This is automatically converted to a HTML size value
	 * If the height is not set before, it returns null
	 * 
	 * @return Control Height String.
	 */
	public String getHeight() {
		// A height of 120 yields "120px"; 0 or a negative value yields null so no size is emitted.
		return height > 0 ? height+"px" : null;	
	}
	
	/**
	 * Return the width of the image from the Interview Screen.
	 * This is automatically converted to a HTML size value
	 * If the width is not set before, it returns null
	 * 
	 * @return Control Width String.
	 */
	@Override
	public String getInnerWidth() {
		// Uses the engine control width rather than the default 250px; for example 300 gives
		// "300px", and zero or less gives null.
		return super.getInterviewControl().getControlWidth()> 0 ? super.getInterviewControl().getControlWidth()+"px" : null;	
	}

	
	
}
