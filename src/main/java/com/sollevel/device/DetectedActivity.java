package com.sollevel.device;

import com.sollevel.credentials.ActivityType;

/**
 * Maps an activity type code to an ActivityType together with its confidence.
 */
public class DetectedActivity
{

	private final ActivityType activityType;
	private final int confidence;

	/**
	 * Constructs a DetectedActivity object with the type of activity and the confidence.
	 * @param activityType activity type code
	 * @param confidence confidence of the detection
	 */
	public DetectedActivity(int activityType, int confidence)
	{
		// The code is converted once at construction and the raw value is not stored, so toString
		// shows only the mapped type.
		this.activityType = toActivityType(activityType);
		this.confidence = confidence;
	}
	
	/**
	 * Codes 6 and anything unlisted fall through to UNKNOWN, the same result as code 4.
	 */
	private ActivityType toActivityType(int activityType)
	{
		switch (activityType)
		{
		case 0:
			return ActivityType.IN_VEHICLE;
		case 7:
			return ActivityType.WALKING;
		case 3:
			return ActivityType.STILL;
		case 8:
			return ActivityType.RUNNING;
		case 4:
			return ActivityType.UNKNOWN;
		case 1:
			return ActivityType.ON_BICYCLE;
		case 2:
			return ActivityType.ON_FOOT;
		case 5:
			return ActivityType.TILTING;
		}

		return ActivityType.UNKNOWN;
	}
	
	
	/**
	 * Returns the type of activity that this object represents.
	 *
	 * @return the detected activity type
	 */
	public ActivityType getActivityType() {
	    return activityType;
	}


	/**
	 * Returns the confidence level of this activity.
	 *
	 * @return the confidence
	 */
	public int getConfidence()
	{
	    return confidence;
	}

	@Override
	public String toString() {
	    return "Activity -> " + activityType + " Confidence -> " + confidence;
	}
}
