package com.sap.rnz.payrollconfigurator.compare;

import org.eclipse.compare.rangedifferencer.RangeDifference;

public class RangeDiffInfo implements IRangeDiffInfo  {
	int offset;
	RangeDifference diff;
	boolean rightSide;
	IRangeDiffNode diffNode;
	
	public RangeDiffInfo(){
		
	}
	
	public RangeDiffInfo(IRangeDiffNode diffNode, int index, boolean rightSide)
	{
		
		this.diffNode = diffNode;
		this.rightSide = rightSide;
		RangeDifference ranges[] = diffNode.getRanges();

		for(int i = 0; i < ranges.length; i++)
		{
			RangeDifference rangeDiff = ranges[i];
			if(this.rightSide == true)
			{
				if(index >= rangeDiff.rightStart() && index < rangeDiff.rightEnd())
				{
					this.offset = index - rangeDiff.rightStart();
					this.diff = rangeDiff;
					break;
				}
			}
			else
			{
				if(index >= rangeDiff.leftStart() && index < rangeDiff.leftEnd())
				{
					offset = index - rangeDiff.leftStart();
					diff = rangeDiff;
					break;
				}
			}
			
		}
		
	}
	
	/**
	 * get the number of lines missing on this side directly below this line,
	 * or 0 if there are none
	 * @return the number of removed lines below this line
	 */
	public int getRemovedLinesBelow(){
		if(diffNode != null)
		{
			RangeDifference ranges[] = diffNode.getRanges();
			if(rightSide)
			{
				if(offset == diff.rightLength() - 1)
				{
					if(getChangeType() != IRangeDiffInfo.UNCHANGED)
					{
						int res = diff.leftLength() - diff.rightLength(); 
						return Math.max(res, 0);
					}
					else
					{
						for(int i = 0; i < ranges.length; i++)
						{
							if(diff.equals(ranges[i]))
							{
								if(i < ranges.length - 1)
								{
									RangeDifference next = ranges[i + 1];
									if(next.rightLength() == 0)
										return next.leftLength();
								}
								return 0;
							}
						}
					}
				}
			}
			else
			{
				if(offset == diff.leftLength() - 1)
				{
					if(getChangeType() != IRangeDiffInfo.UNCHANGED)
					{
						int res = diff.rightLength() - diff.leftLength(); 
						return Math.max(res, 0);						
					}
					else
					{
						for(int i = 0; i < ranges.length; i++)
						{
							if(diff.equals(ranges[i]))
							{
								if(i < ranges.length - 1)
								{
									RangeDifference next = ranges[i + 1];
									if(next.leftLength() == 0)
										return next.rightLength();
								}
								return 0;
							}
						}
					}
				}
			}
		}	
		return 0 ;
	}
	
	/**
	 * get the content of the given line
	 * @return the line content, or null if there is none
	 */
	public Object getData(){
		if(diffNode == null)
			return null;
		 
		 return rightSide ? diffNode.getRight().get(diff.rightStart() + offset) :
		 	diffNode.getLeft().get(diff.leftStart() + offset);
		 
	}
	
	/**
	 * get the type of change for this line
	 * @return UNCHANGED, ADDED or CHANGED
	 */
	public int getChangeType(){
		if(diff == null)
			return IRangeDiffInfo.CHANGED;
		else if(diff.kind() == RangeDifference.NOCHANGE)
			return IRangeDiffInfo.UNCHANGED;
		else{
			if(rightSide && offset >= diff.leftLength()){
				return IRangeDiffInfo.ADDED;
			}else if(!rightSide && offset >= diff.rightLength()){				
					return IRangeDiffInfo.ADDED;
			}
		}
		return IRangeDiffInfo.CHANGED;
	}
	
	/**
	 * get the range difference this object corresponds to
	 * @return the range difference
	 */
	public RangeDifference getDifference() {
		return diff;
	}
	
	public IRangeDiffNode getRangeDiffNode()
	{
		return this.diffNode;
	}
	
	public boolean equals (Object obj)
	{
		if(super.equals(obj))
			return true;
		
		Object data = getData();
		if(obj == null && data == null)
			return true;
		
		return obj != null ? obj.equals(data) : false;
	}
}
