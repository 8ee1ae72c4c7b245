/*
 * Builds a named tree node that holds an ordered list of leaf and composite children and
 * serializes them to JSON. Children may share a name, so indexesByName maps each name to the
 * ascending positions in children where it occurs. Lookups, updates and removals go through that
 * index and take the first child of the wanted kind. Most methods that touch children lock on the
 * list itself, and that lock also guards the index. toString wraps the subtree in one JSON object
 * keyed by this node's name.
 */
package com.sollevel.accumulator;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CompositeAccumulator extends AccumulatorItem
{
	private List<AccumulatorItem> children;
	private String name;
	/**
	 * Invariant: for each name, the listed positions are ascending and each points at a child with
	 * that name. addChild appends to the lists, updateValue keeps positions, and removeAccumulator
	 * rebuilds the map.
	 */
	private Map<String, List<Integer>> indexesByName = new HashMap<String, List<Integer>>();
	
	public CompositeAccumulator(String name)
	{
		this.name = name;
		this.children = new ArrayList<AccumulatorItem>();
	}
	
	/**
	 * Leaves become string values and composites become nested objects. JSONObject.put replaces an
	 * existing key, so when several children share a name only the last one appears in the output.
	 */
	private JSONObject toJsonObject()
	{
		JSONObject obj = new JSONObject();
		
		try
		{
			for(AccumulatorItem ai: children)
			{
				if(ai instanceof LeafAccumulator)
					obj.put(ai.getName(), ((LeafAccumulator)ai).getValue());
				else if(ai instanceof CompositeAccumulator)
					obj.put(ai.getName(), ((CompositeAccumulator)ai).toJsonObject());
			}
		}
		catch(JSONException e)
		{
			Log.e("OMAccumulator", e.getMessage());
		}
		
		return obj;
	}
	
	/**
	 * Records the child's future position, which equals the current size, and then appends the
	 * child, so the index matches the list; for example, adding x to [a, b] stores 2 under x.
	 */
	private void addChild(AccumulatorItem child)
	{
		synchronized(this.children)
		{
			if(indexesByName.containsKey(child.getName()))
			{
				if(children.size() == 0)
				{
					indexesByName.get(child.getName()).add(0);
				}
				else
				{
					indexesByName.get(child.getName()).add(children.size());
				}
				this.children.add(child);
			}
			else
			{
				List<Integer> indexList = new ArrayList<Integer>();
				indexList.add(children.size());
				indexesByName.put(child.getName(), indexList);
				this.children.add(child);
			}
		}
	}
	
	public void addAccumulator(CompositeAccumulator child)
	{
		addChild(child);
	}

	public void addLeafAccumulator(LeafAccumulator child)
	{
		addChild(child);
	}

	/**
	 * Deep copy: each child is cloned in order, so the copied positions stay valid for the new
	 * list, and the index lists are new so later adds do not touch this node's index.
	 */
	public CompositeAccumulator clone()
	{
		synchronized(children)
		{
			CompositeAccumulator cloned = new CompositeAccumulator(this.name);
			for(AccumulatorItem item: this.children)
				cloned.children.add(item.clone());

			for(Map.Entry<String, List<Integer>> entry: indexesByName.entrySet())
			{
				List<Integer> clonedIndexes = new ArrayList<Integer>();
				for(int i : entry.getValue())
				{
					clonedIndexes.add(i);
				}
				cloned.indexesByName.put(entry.getKey(), clonedIndexes);
			}
			return cloned;
		}
	}
	
	/**
	 * Returns the first composite child with this name, skipping any leaves that share it, or null
	 * when there is none.
	 */
	public CompositeAccumulator getAccumulator(String name)
	{
		synchronized(children)
		{
			CompositeAccumulator value = null;
			List<Integer> indexes = indexesByName.get(name);
			if(indexes != null)
			{
				for(int i : indexes)
				{
					if(children.get(i) instanceof CompositeAccumulator)
					{
						value = (CompositeAccumulator)children.get(i);
						break;
					}
				}
			}
			return value;
		}
	}
	
	/**
	 * Casts every child stored under the name, so it is meant only for names held by composites
	 * alone; for an unknown name it returns null, not an empty list.
	 */
	public List<CompositeAccumulator> getAllAccumulators(String name)
	{
		synchronized(children)
		{
			List<CompositeAccumulator> value = null;
			List<Integer> indexes = indexesByName.get(name);
			if(indexes != null)
			{
				value = new ArrayList<CompositeAccumulator>();

				for(int i: indexes)
				{
					value.add((CompositeAccumulator)children.get(i));
				}
			}
			return value;
		}
	}
	
	/**
	 * Returns the live list without locking; adding or removing through it would leave
	 * indexesByName out of step.
	 */
	public List<AccumulatorItem> getList()
	{
		return children;
	}
	
	public String getName()
	{
		return name;
	}
	/**
	 * Returns the first leaf's value under this name, or null when no leaf has it; composites with
	 * the same name are skipped.
	 */
	public String getValue(String name)
	{
		synchronized(children)
		{
			String value = null;
			List<Integer> indexes = indexesByName.get(name);
			if(indexes != null)
			{
				for(int i: indexes)
				{
					if(children.get(i) instanceof LeafAccumulator)
					{
						value = ((LeafAccumulator)children.get(i)).getValue();
						break;
					}
				}
			}
			return value;
		}
	}
	public boolean hasChildAccumulator(String name)
	{
		synchronized(children)
		{
			boolean value = false;
			List<Integer> indexes = indexesByName.get(name);
			if(indexes != null)
			{
				for(int i: indexes)
				{
					if(children.get(i) instanceof CompositeAccumulator)
					{
						value = true;
						break;
					}
				}
			}
			return value;
		}
	}

	/**
	 * Removes every child with this name from children and rebuilds the index for the remaining
	 * positions.
	 */
	public void removeAccumulator(String name)
	{
		synchronized(children)
		{
			List<Integer> removed = indexesByName.remove(name);
			if(removed != null)
			{
				// Removing from the highest position down keeps the lower positions valid, and the
				// int cast selects remove(int) rather than remove(Object). For example, removing a
				// from [a, b, a, c] deletes 2 then 0, leaving [b, c], which is reindexed as b at 0
				// and c at 1.
				for(int k = removed.size() - 1; k >= 0; k--)
					children.remove((int)removed.get(k));
				indexesByName.clear();
				for(int i = 0; i < children.size(); i++)
				{
					String childName = children.get(i).getName();
					if(!indexesByName.containsKey(childName))
						indexesByName.put(childName, new ArrayList<Integer>());
					indexesByName.get(childName).add(i);
				}
			}
		}
	}	
	
	/**
	 * Holds the lock while building, so the output reflects one consistent state of this node's
	 * children; for example, node X with leaf k=v yields {"X":{"k":"v"}}.
	 */
	public String toString()
	{
		JSONObject obj = new JSONObject();
		synchronized(children)
		{
			try
			{
				obj.put(this.name, this.toJsonObject());
			}
			catch(JSONException e)
			{
				Log.e("OMAccumulator", e.getMessage());
			}
		}
		
		return obj.toString();
	}

	/**
	 * Replaces the first leaf with this name by a new leaf at the same position, so the index
	 * stays correct. A name with no leaf is ignored, and no new child is added.
	 */
	public void updateValue(String name, String value)
	{
		synchronized(children)
		{
			List<Integer> indexes = indexesByName.get(name);
			if(indexes != null)
			{
				for(int i: indexes)
				{
					if(children.get(i) instanceof LeafAccumulator)
					{
						LeafAccumulator la = new LeafAccumulator(name, value);
						children.set(i, la);
						break;
					}
				}
			}
		}
	}
}
