/*
 * Reads an optional Contract.xml from a configured directory and reports two values to a listener
 * while the XML is streamed: a contract id built from the root element's attributes, and a
 * preferred rate display mode taken from the RateSelector child's text. The caller supplies the
 * directory and listener at construction and then calls load. load hands the file stream to the
 * inherited readXML, which drives processXml for each parser event.
 */
package com.sollevel.config;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.device.AppConstants;
import com.sollevel.device.Logger2;
import com.sollevel.device.StringUtils;

public class ContractXmlLoader extends BaseXmlParser
{
    private static final String[] contractPath = { "Contract" };
    private static final String[] contractRatePath = { "Contract", "RateSelector" };
    /**
     * Used as a plain string prefix, so it needs a trailing separator: "/cfg/" yields
     * "/cfg/Contract.xml", while "/cfg" would yield "/cfgContract.xml".
     */
    private String directory = "";
    private ContractListener listener;

    /**
     * Receives values as they are parsed; each method may be called zero or more times during one
     * load.
     */
    public interface ContractListener
    {
        void setContractId(String contractId);
        void setPreferedRateSelectionType(AppConstants.DisplayMode mode);
    }

    public ContractXmlLoader(String directory, ContractListener listener)
    {
        this.listener = listener;
        this.directory = directory;
    }

    /**
     * When the file is absent nothing is parsed and the listener is never called. Any exception
     * while opening or parsing is caught and logged, and the stream is passed to close in the
     * finally block whether or not it was opened.
     */
    public void load()
    {
        FileInputStream ins = null;
        try
        {
            File contractPolicyFile = new File(directory + "Contract.xml");

            // Parse the contract file if available
            if (contractPolicyFile.exists())
            {
                ins = new FileInputStream(contractPolicyFile);
                readXML(ins);
            }
        }
        catch (Exception e)
        {
            Logger2.error("OM.ContractXml", String.format("%s does not exist", "Contract.xml"));
        }
        finally
        {
            ConfigManager.close(ins);
        }

    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
    {
        switch (xpp.getEventType())
        {
            case XmlPullParser.START_TAG:
            {
                // The id is built on the Contract start tag because its parts are attributes. It
                // is skipped only when all three are null or empty; id "A", delimiter "_" and
                // version "3" give "A_3".
                if (isCurrentPath(contractPath))
                {
                    String id = xpp.getAttributeValue(null, "id");
                    String delimiter = xpp.getAttributeValue(null, "delimiter");
                    String version = xpp.getAttributeValue(null, "version");
                    if (StringUtils.isNullOrEmpty(id) && StringUtils.isNullOrEmpty(delimiter) && StringUtils.isNullOrEmpty(version))
                        break;
                    String idAfterConstruction = id + delimiter + version;
                    listener.setContractId(idAfterConstruction);
                }
                break;
            }

            case XmlPullParser.END_TAG:
            {
                // The rate is read at the end tag, once the element's text is complete. Only an
                // exact, case-sensitive "T" or "V" reaches the listener; any other text leaves it
                // uncalled.
                if (isCurrentPath(contractRatePath))
                {
                    String rate = getText();
                    if (rate.compareTo("T") == 0)
                    {
                        listener.setPreferedRateSelectionType(AppConstants.DisplayMode.Time);
                    }
                    else if (rate.compareTo("V") == 0)
                    {
                        listener.setPreferedRateSelectionType(AppConstants.DisplayMode.Volume);
                    }

                }
                break;
            }
        }
        return true;
    }

}
