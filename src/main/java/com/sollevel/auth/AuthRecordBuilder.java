/*
 * Turns a WifiNetworkRecordList into an AuthRecordList, using rate maps and a contract loaded from
 * XML under a profile path. init fills one shared instance in a fixed order: loadRates, then
 * loadContract, then loadRateSelection. The last step picks the rate map for the preferred rate
 * type, so it must run after both loads. buildAuthRecords walks the networks in order. Runs of
 * offload networks expand into prefix/suffix candidates that are grouped by priority and
 * deduplicated. Every other network becomes a plain AuthRecord at its own position. The listener
 * methods at the end receive the parsed rate maps, contract id and preferred rate type.
 */
package com.sollevel.auth;

import android.content.Context;

import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.config.ConfigManager;
import com.sollevel.config.RateMapXmlParser;
import com.sollevel.config.WifiNetworkRecord;
import com.sollevel.config.WifiNetworkRecordList;
import com.sollevel.config.ContractXmlLoader;
import com.sollevel.credential.SimpleNaiTemplate;
import com.sollevel.credential.TypedNaiTemplate;
import com.sollevel.device.AppConstants;
import com.sollevel.device.AppConstants.DisplayMode;
import com.sollevel.l.logging.ConnectionLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuthRecordBuilder implements RateMapXmlParser.RateMapListener, ContractXmlLoader.ContractListener
{
	/**
	 * Holds one rate map per display mode; a later addRateMap for the same mode replaces the
	 * earlier one.
	 */
	private Map<DisplayMode, RateMap> rateMaps = new HashMap<>();
	/**
	 * Reset to Time by loadContract before each contract load, so a contract that sets no type
	 * falls back to Time.
	 */
	private AppConstants.DisplayMode preferredRateType = AppConstants.DisplayMode.Time;
	/**
	 * Null whenever hasRateSelection is false. matchPrefixSuffix dereferences it, which is why
	 * expandRecords calls it only when hasRateSelection is true.
	 */
	private RateMap currentRates;
	private boolean hasRateSelection;
	private String contractId = "0.V0";  //default
    
	/**
	 * Created by init; a later init reloads rates and contract into the same object instead of
	 * replacing it.
	 */
	private static AuthRecordBuilder instance;
	
	/**
	 * Preferred prefix and suffix rate strings for one display mode, compared case-insensitively
	 * with a network's supported lists.
	 */
	private class RateMap
	{
		private String prefixRate;
		private String suffixRate;
		
		RateMap(String prefixRate, String suffixRate)
		{
			this.prefixRate = prefixRate;
			this.suffixRate = suffixRate;
		}
		
		String getPrefixRate() { return prefixRate; }
		String getSuffixRate() { return suffixRate; }
	}
	
	/**
	 * One network paired with the prefix and suffix it would use and a priority. A single network
	 * may yield several candidates, and null prefix or suffix means none was chosen.
	 */
	private class RecordCandidate
	{
		WifiNetworkRecord networkRecord;
		Priority priority = Priority.Normal;
		String prefix = null;
		String suffix = null;
		
		RecordCandidate(WifiNetworkRecord networkRecord)
		{
			this.networkRecord = networkRecord;
		}
	}
	
	/**
	 * Groups records by priority, keeping insertion order within each priority.
	 */
	private class RecordsByPriority
	{
		Map<Priority,ArrayList<AuthRecord>> records = new HashMap<>();
		
		void addRecord(Priority priority, AuthRecord record)
		{
			ArrayList<AuthRecord> priorityList = records.get(priority);
			if (priorityList == null) 
			{
				priorityList = new ArrayList<>();
				records.put(priority, priorityList);
			}
			priorityList.add(record);
		}
		
		/**
		 * Walks the priorities in enum order and keeps only the first record for each
		 * toString(context) value. For example, A(High), A(Low), B(Normal) becomes A(High), B. A
		 * duplicate at a lower priority, or later in the same priority, is dropped.
		 */
		List<AuthRecord> dedupedRecords(Context context)
		{
			ArrayList<AuthRecord> dedupedRecords = new ArrayList<>();
			Set<String> seenRecords = new HashSet<>();
			for (Priority priority : Priority.values()) 
			{
				ArrayList<AuthRecord> priorityList = records.get(priority);
				if (priorityList != null) 
				{
					for (AuthRecord record : priorityList) 
					{
						String recString = record.toString(context);
						if (!seenRecords.contains(recString))
						{
							dedupedRecords.add(record);
							seenRecords.add(recString);
						}
					}
				}
			}
			return dedupedRecords;
		}
	}

	/**
	 * Declaration order is the output order in dedupedRecords, so reordering these constants
	 * changes which records come first.
	 */
	private enum Priority { High, Normal, Low }	
	
	/**
	 * A null array yields an empty list, so callers can treat a missing supported list like an
	 * empty one.
	 */
	private <T> ArrayList<T> toList(T[] array)
	{
		if (array == null) return new ArrayList<T>();
		ArrayList<T> result = new ArrayList<T>(array.length);
		for (T a : array) result.add(a);
		return result;
	}
	
	/**
	 * Returns the list's own spelling of the first case-insensitive match. Returns null if nothing
	 * matches, including when target is null.
	 */
	private String findIgnoreCase(String target, List<String> inList)
	{
		for (String inStr : inList) {
			if (inStr.equalsIgnoreCase(target)) return inStr;
		}
		return null;
	}
	
    /**
     * Networks whose access type maps to one of these five methods go through candidate expansion
     * in buildAuthRecords.
     */
    private boolean isOffloadAccessType(String accessType)
    {
    	switch(NetworkUtil.getAccessType(accessType)) 
    	{
    	case GIS:
    	case CG:
    	case GC:
    	case X8021:
    	case FLT1:
    		return true;
		default:
			return false;
    	}
    }

	/**
	 * Takes the EAP inner tunnel format as the simple template and the outer as the typed
	 * template. Without an EAP config, the account and both templates are null.
	 */
	private AuthRecord create8021xRecord(WifiNetworkRecord network, String authFormat, RecordCandidate candidate, boolean usidEnabled)
	{
		ConnectionLogger.info(TAG, "create8021xRecord");
		WifiNetworkRecord.EapConfig eapConfig = network.getEapConfig();
		SimpleNaiTemplate simpleNaiTemplate = null;
		TypedNaiTemplate typedNaiTemplate = null;
		
		if (eapConfig != null)
		{
			simpleNaiTemplate = eapConfig.getInnerTunnelFormat();
			typedNaiTemplate = eapConfig.getOuterTunnelFormat();
		}
		return new AuthRecord(network, authFormat, eapConfig != null ? eapConfig.getAccount() : null, simpleNaiTemplate, 
				typedNaiTemplate, candidate.prefix, candidate.suffix, usidEnabled);
	}
	
    private AuthRecordBuilder()
    {}
    
	/**
	 * For each candidate, reads the auth format and USID flag for the network's directory id.
	 * 802.1X networks get their templates from the EAP config; the others use the prefix/suffix
	 * constructor with both probe flags false.
	 */
	private List<AuthRecord> buildRecords(Context context, List<RecordCandidate> candidates) 
	{
		ConfigManager cfgMgr = ConfigManager.getInstance(context);
		RecordsByPriority recordsByPriority = new RecordsByPriority();
		for (RecordCandidate candidate : candidates) 
		{
			WifiNetworkRecord network = candidate.networkRecord;
			String dirId = network.getDirectoryId();
			String authFormat = cfgMgr.getAuthFormat(dirId);
			boolean networkUsidEnabled = cfgMgr.isDirUsidEnabled(dirId);
			
			if (network.is8021X()) 
			{
				AuthRecord record = create8021xRecord(network, authFormat, candidate, networkUsidEnabled);
				if (record != null) recordsByPriority.addRecord(candidate.priority, record); 
			} 
			else 
			{
				recordsByPriority.addRecord(candidate.priority, new AuthRecord(network, authFormat, candidate.prefix, 
						candidate.suffix, networkUsidEnabled, false, false));
			}
		}
		return recordsByPriority.dedupedRecords(context);
	}

    /**
     * With rate selection loaded and a non-empty supported prefix or suffix list, each pass picks
     * values from the remaining lists and adds that candidate. If shouldSkipRate rejects it, the
     * used values are removed and another pass runs; an accepted candidate ends the list. Example:
     * prefixes [A,B], rate prefix "c", selector "T": no match, so A(Low) is added and skipped,
     * then B(Low), and the loop ends with both.
     */
    private List<RecordCandidate> expandRecords(WifiNetworkRecord nwRecord)
    {
    	List<RecordCandidate> result = new ArrayList<>();;
    	RecordCandidate candidate = new RecordCandidate(nwRecord);
    	if (hasRateSelection && ((nwRecord.getSupportedPrefixList() != null && nwRecord.getSupportedPrefixList().length != 0)
    			|| (nwRecord.getSupportedSuffixList() != null && nwRecord.getSupportedSuffixList().length != 0))) 
    	{
    		ArrayList<String> prefixes = toList(nwRecord.getSupportedPrefixList());
    		ArrayList<String> suffixes = toList(nwRecord.getSupportedSuffixList());
    		boolean matchedRate;
    		do
    		{
    			matchedRate = matchPrefixSuffix(candidate, currentRates, prefixes, suffixes); 
    			// The candidate is kept even when its rate is then skipped, so every candidate
    			// tried appears in the result.
    			result.add(candidate);
    			if (shouldSkipRate(nwRecord, matchedRate)) 
    			{
    				if (candidate.prefix != null && prefixes.size() > 0) prefixes.remove(candidate.prefix);
    				if (candidate.suffix != null && suffixes.size() > 0) suffixes.remove(candidate.suffix);
        			candidate = new RecordCandidate(nwRecord);
    			}
    			else return result;
    		
    		} while (prefixes.size() > 0 || suffixes.size() > 0);
    	}
    	else
    	{
    		// single record using the network's own prefix and suffix
    		candidate.priority = Priority.High;
    		candidate.prefix = nwRecord.getPrefix();
    		candidate.suffix = nwRecord.getSuffix();
    		result.add(candidate);
    	}
    	return result;
    }
    
	/**
	 * Without a map for the preferred type, rate selection stays off and every offload network
	 * takes the single High-priority path in expandRecords.
	 */
	private void loadRateSelection()
	{
		hasRateSelection = false;
		currentRates = null;
		if (rateMaps.containsKey(preferredRateType))
		{
			currentRates = rateMaps.get(preferredRateType);
			hasRateSelection = true;
		}
	}
	
    /**
     * Clearing first stops maps from a previous init from surviving a reload.
     */
    private void loadRates(String filesRoot)
    {
    	instance.rateMaps.clear();
    	new RateMapXmlParser(filesRoot, this).load();
    }

	/**
	 * A matched prefix or suffix sets Normal priority. If neither is set after matching, the first
	 * remaining entry of each list is used at Low priority. Returns whether either rate matched.
	 */
	private boolean matchPrefixSuffix(RecordCandidate candidate, RateMap rates, ArrayList<String> prefixes, ArrayList<String> suffixes) 
	{
		String matchedPrefix = findIgnoreCase(rates.getPrefixRate(), prefixes);
		boolean matchedRate = false;
		if (matchedPrefix != null) 
		{
			candidate.prefix = matchedPrefix;
			candidate.priority = Priority.Normal;
			matchedRate = true;
		}
		String matchedSuffix = findIgnoreCase(rates.getSuffixRate(), suffixes);
		if (matchedSuffix != null) {
			candidate.suffix = matchedSuffix;
			candidate.priority = Priority.Normal;
			matchedRate = true;
		}
		if (candidate.prefix == null && candidate.suffix == null) 
		{
			if (prefixes.size() > 0) candidate.prefix = prefixes.get(0);
			if (suffixes.size() > 0) candidate.suffix = suffixes.get(0);
			candidate.priority = Priority.Low;
		}
		return matchedRate;
	}

	/**
	 * A selector of "*" accepts every candidate. Otherwise only a matched rate is accepted, and
	 * only when the selector is "T" under Time or "V" under Volume. Every other case is skipped.
	 */
	private boolean shouldSkipRate(WifiNetworkRecord nwRecord, boolean matchedRate) 
	{
		String supportedSelector = nwRecord.getCommonRateSelector(); 
		if ("*".equals(supportedSelector)) return false;
		if (matchedRate) 
		{
			switch (preferredRateType)
			{
			case Time:
				if (supportedSelector.equals("T")) return false;
				break;
			case Volume:
				if (supportedSelector.equals("V")) return false;
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Both values are reset before loading, so anything the contract does not set reverts to the
	 * defaults rather than keeping earlier values.
	 */
	private void loadContract(String filesRoot)
	{
		contractId = "0.V0";
		instance.preferredRateType = AppConstants.DisplayMode.Time;
		new ContractXmlLoader(filesRoot, this).load();
	}

	public static AuthRecordBuilder getInstance() 
	{
    	if (instance == null) init(ConfigManager.getProfilePath());
	    return instance; 
	}
	
	/**
	 * The order matters: loadRateSelection reads rateMaps and preferredRateType, which the two
	 * loads fill.
	 */
	public static synchronized void init(String filesRoot)
    {
		if (instance == null) instance = new AuthRecordBuilder();
		instance.loadRates(filesRoot);
		instance.loadContract(filesRoot);
		instance.loadRateSelection();
    }
	
    /**
     * Pending offload candidates are flushed before each non-offload network, so output keeps the
     * input order. For example, offload X, plain P, offload Y gives records(X), P, records(Y).
     * Deduplication only happens within one run of consecutive offload networks.
     */
    public AuthRecordList buildAuthRecords(Context context, WifiNetworkRecordList nwRecords) 
    {
        List<AuthRecord> authRecords = new LinkedList<>();
        
        // Offload networks may expand into several candidates each
        List<RecordCandidate> records = new ArrayList<>();
        for (WifiNetworkRecord network : nwRecords) 
    	{
       		if (isOffloadAccessType(network.getAuthMethod()))
        	{
        		records.addAll(expandRecords(network));
        	}
        	else 
        	{
        		if (!records.isEmpty()) 
        		{
        			authRecords.addAll(buildRecords(context, records));
        			records.clear(); 
        		}
        		authRecords.add(new AuthRecord(network));// nwRecordBased Auth
        	}
    	}
        // Flushes the run of offload networks left at the end of the list.
        if (!records.isEmpty()) authRecords.addAll(buildRecords(context, records));
        return new AuthRecordList (authRecords, nwRecords.isExclusive());
    }

	/**
	 * Returns the id formatted as a query-string parameter rather than the raw value.
	 */
	public String getContractId() 
	{
		return "&contractid=" + contractId;
	}
	
	@Override
	public void setContractId(String id) 
	{
		contractId = id;
	}
	
	@Override
	public void addRateMap(DisplayMode type, String prefixRate, String suffixRate) 
	{
		// Replaces any map already stored for this type.
		rateMaps.put(type, new RateMap(prefixRate, suffixRate));
	}
	
	//Keep track of the preferred rate type
	@Override
	public void setPreferedRateSelectionType(DisplayMode preferedRateType) 
	{
		ConnectionLogger.info(TAG, "Preferred rate type = " + preferedRateType.name());
		this.preferredRateType = preferedRateType;
	}

	private static final String TAG = "OM.AuthRecordBuilder";
}
