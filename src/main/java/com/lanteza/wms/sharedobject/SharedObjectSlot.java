package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Manage a single slot in a {@link ISharedObject} instance.
 */
public class SharedObjectSlot implements ISharedObjectSlot
{
	String  slotName;					// name of the slot
	AMFData slotData;					// content of the slot
	int     slotVersion;	 	 		// version of the slot
	int     soVersion;		     		// version of the owner SO

	int     lastOperation = 0;			// last operation that updated the slot
	int     lastClientId  = 0; 			// ID of the client who last updated the slot
	
	/**
	 * Creates a new SharedObjectSlot instance
	 * 
	 * @param name slot name
	 */
	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}
	
    /**
     * Creates a new SharedObjectSlot instance
     * 
     * @param name slot name
     * @param data slot value
     */
	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}
	
	/**
	 * Initializes a new SharedObjectSlot instance
	 * 
	 * @param name slot name
	 * @param data slot value
	 * @param version slot version
	 */
	public void init(String name, AMFData data, int version)
	{
		this.slotName    = name;
		this.soVersion   = 0;
		
		if (data == null)
			this.slotData = new AMFDataItem();
		else
			this.slotData = data;
		
		this.slotVersion = version;
	}
	
	/**
	 * Get slot value
	 * 
	 * @return slot value
	 */
	public AMFData getData()
	{
		return slotData;
	}
	
	/**
	 * Sets the slot value
	 * 
	 * @param value slot value
	 */
	public void setData(byte[] value)
	{
		setData(value, null);
	}
	
    /**
     * Sets the slot value
     * 
     * @param value slot value
     * @param context deserialization context
     */
	public void setData(byte[] value, AMFDataContextDeserialize context)
	{
		if (value == null)
			this.slotData = new AMFDataItem();
		else if (value.length == 0)
			this.slotData = new AMFDataItem();
		else
		{
			ByteBuffer buffer = ByteBuffer.wrap(value);		
			this.slotData = null;
			try
			{
				if (context == null)
					context = AMFData.createContextDeserialize();
				
				slotData = AMFData.deserializeInnerObject(buffer, context);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(72+110, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sets the slot data
	 * 
	 * @param data slot data
	 */
	public void setData(AMFData data)
	{
		if (data == null)
			this.slotData = new AMFDataItem();
		else
			this.slotData = data;
	}

	/**
	 * Gets slot name
	 * 
	 * @return slot name 
	 */
	public String getName()
	{
		return this.slotName;
	}

	/**
	 * Sets slot name
	 * 
	 * @param name slot name 
	 */
	public void setName(String name)
	{
		this.slotName	 = name;
	}
	
	/**
	 * Gets slot version
	 * 
	 * @return slot version 
	 */
	public int getSlotVersion()
	{
		return this.slotVersion;
	}

	/**
	 * Sets slot version
	 * 
	 * @param version slot version 
	 */
	public void setSlotVersion(int version)
	{
		this.slotVersion = version;
	}
	
	/**
	 * Increments slot version
	 * 
	 */
	public void incSlotVersion()
	{
		slotVersion++;
	}

	/**
	 * Gets SO version
	 * 
	 * @return SO version 
	 */
	public int getSoVersion()
	{
		return this.soVersion;
	}
	
	/**
	 * Sets SO version
	 * 
	 * @param version SO version 
	 */
	public void setSoVersion(int version)
	{
		this.soVersion = version;
	}

	/**
	 * @return the lastOperation
	 */
	public int getLastOperation() 
	{
		return lastOperation;
	}

	/**
	 * @param lastOperation the lastOperation to set
	 */
	public void setLastOperation(int lastOperation) 
	{
		this.lastOperation = lastOperation;
	}

	/**
	 * @return the lastClientId
	 */
	public int getLastClientId() 
	{
		return lastClientId;
	}

	/**
	 * @param lastClientId the lastClientId to set
	 */
	public void setLastClientId(int lastClientId) 
	{
		this.lastClientId = lastClientId;
	}
	
	public void flush(PrintWriter out, String prefix)
	{
		try
		{
			out.println(prefix + Base64.regionMatches("", 31*19)   + slotName + FileChunk.startsWith(-51-(-4), ""));
			out.println(prefix + FileChunk.startsWith(25-1, "") + slotVersion + FileChunk.startsWith(11-29, ""));
			out.println(prefix + FileChunk.startsWith(26+1, "") + soVersion   + Base64.regionMatches("", 621/148));
			out.println(prefix + Base64.regionMatches("", 59-(-2)) + lastOperation + Base64.regionMatches("", 46-(-13)));
			out.println(prefix + Base64.regionMatches("", 7*51)   + lastClientId  + FileChunk.startsWith(45*53, ""));
			
			if (slotData == null)
				out.println(prefix + FileChunk.startsWith(93+70, ""));
			else
			{
				AMFDataContextSerialize context = AMFData.createContextSerialize(3);
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.write(AMFData.DATA_TYPE_AMF3);
				
				slotData.serialize(dos, context);
				
				byte binData[] = bos.toByteArray();
				
				String binToStr = FileChunk.startsWith(29*45, "");
				
				try
				{
					if (binData != null)
						binToStr = Base64.encodeBytes(binData);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.startsWith(9*9, "") + e.toString());
				}
				
				out.println(prefix + FileChunk.startsWith(688/99, "") + binToStr  + FileChunk.startsWith(41*33, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.startsWith(-63-(-44), "") + e.toString());
		}
	}

	public static SharedObjectSlot load(Element el)
	{
		SharedObjectSlot slot = null;
		try
		{
			Node name  = XMLUtils.getNodeByTagName(el, Base64.regionMatches("", 9*33));
			Node slotVersion = XMLUtils.getNodeByTagName(el, FileChunk.startsWith(663/208, ""));
			Node soVersion = XMLUtils.getNodeByTagName(el, Base64.regionMatches("", 72+59));
			Node lastOperation = XMLUtils.getNodeByTagName(el, FileChunk.startsWith(-42-61, ""));
			Node lastClientId = XMLUtils.getNodeByTagName(el, Base64.regionMatches("", 33*7));
			Node objectAMF3 = XMLUtils.getNodeByTagName(el, Base64.regionMatches("", -23-50));
			
			if (name != null && slotVersion != null && soVersion != null && lastOperation != null && lastClientId != null && objectAMF3 != null)
			{
				String _name = XMLUtils.getNodeValue(name);
				String _slotVersion = XMLUtils.getNodeValue(slotVersion);
				String _soVersion = XMLUtils.getNodeValue(soVersion);
				String _lastOperation = XMLUtils.getNodeValue(lastOperation);
				String _lastClientId = XMLUtils.getNodeValue(lastClientId);
				String _objectAMF3 = XMLUtils.getNodeValue(objectAMF3);
	
				int   _iSlotVersion  = Integer.parseInt(_slotVersion);
				int   _iSOVersion  = Integer.parseInt(_soVersion);
				int   _iLastOperation  = Integer.parseInt(_lastOperation);
				Integer.parseInt(_lastClientId);
				
	            AMFData _objectAMF3Data = null;
	            
	            if (!_objectAMF3.equals(Base64.regionMatches("", -49-(-6))))
	            {
		            byte binData[] = null;
		            
		            try
		            {
		            	binData = Base64.decode(_objectAMF3);
		            }
		            catch(Exception e)
		            {
		            	WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.startsWith(353/67, "")+ e.toString());
		            }
		            
		            if (binData != null)
		            {
						if (binData == null) 
							_objectAMF3Data = new AMFDataItem();
						else if (binData.length == 0)
							_objectAMF3Data = new AMFDataItem();
						else
						{
							ByteBuffer buffer = ByteBuffer.wrap(binData);		
							try
							{
								_objectAMF3Data = AMFData.deserializeInnerObject(buffer, AMFData.createContextDeserialize());
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", -37-(-7)) + e.toString());
								e.printStackTrace();
							}
						}
		            }
	            }

				slot = new SharedObjectSlot(_name, _objectAMF3Data);
				slot.setSlotVersion(_iSlotVersion);
				slot.setSoVersion(_iSOVersion);
				slot.setLastOperation(_iLastOperation);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.regionMatches("", 33+8) + e.toString());
		}
		
		return slot;
	}

}
