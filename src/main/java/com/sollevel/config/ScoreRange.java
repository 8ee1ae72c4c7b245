package com.sollevel.config;

/**
 * Class used to hold the range values for a score, and a score as well.
 * It also implements the "Comparable" interface, so the ScoreRanges can be
 * sorted and compared.
 *
 */
public class ScoreRange implements Comparable<ScoreRange>
{
	private String rangeValue;
	private int minimumScore;
	
	public ScoreRange(String rangeValue, int minimumScore)
	{
		this.rangeValue = rangeValue;
		this.minimumScore = minimumScore;	
	}
	
	public int compareTo(ScoreRange other)
	{
		// Equal minimum scores also give 0, so sorting treats such ranges as ties and may place
		// them in either order.
		if (this.equals(other))
		{
			return 0;
		}
		else if (this.minimumScore < other.minimumScore)
		{
			return -1;
		}
		else if (this.minimumScore > other.minimumScore)
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}
	
	public int getMinimumScore()
	{
		return minimumScore;
	}
	
	public String getRangeValue()
	{
		return rangeValue;
	}
}
