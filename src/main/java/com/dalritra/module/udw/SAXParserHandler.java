/*
 * Parses an update manifest with SAX and appends one UpdateData per Update element to the caller's
 * list, while keeping the FTT FileSetNo and any ERRCODE or ERRDESC text for the caller to read
 * once parsing ends. Text is collected only between the start and end of ERRCODE or ERRDESC, using
 * the buffering flag and contentBuff shared by startElement, characters and endElement.
 */
package com.dalritra.module.udw;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class SAXParserHandler extends DefaultHandler {
	
	List<UpdateData> updateItemList;
	UpdateData currentItem;
	int fileSetNo;
	int errCode;
	String errDesc;
	String contentBuff;
	boolean buffering = false;
			
	public SAXParserHandler(List<UpdateData> itemList)
	{
		this.fileSetNo = 0;
		this.updateItemList = itemList;
		
	}
	
	public int getFileSetNo()
	{
		return this.fileSetNo;
	}

	public int getErrCode()
	{
		return errCode;
	}
	
	public void setErrCode(int errCode)
	{
		this.errCode = errCode;
	}
	
	public String getErrDesc()
	{
		return errDesc;
	}

	public void setErrDesc(String errDesc)
	{
		this.errDesc = errDesc;
	}
	
	@Override
	public void startDocument() throws SAXException 
	{
		// Stays 1 unless the document holds an ERRCODE element, so a reply without one reads as
		// code 1.
		errCode=1;
	}

	@Override
	public void endDocument() throws SAXException 
	{
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
	{	
		
		// Matching is on localName, which SAX fills only when the parser is namespace-aware; a
		// missing numeric attribute makes Integer.valueOf throw NumberFormatException and stops
		// the parse.
		if(localName.equals("FTT"))
		{
			this.fileSetNo = Integer.valueOf(atts.getValue("FileSetNo"));
			
			UDWService.Log("[AUM][SAXParserHandler]====> FILESETNO:"+fileSetNo);
		}
		else if(localName.equals("Update"))
		{
			
			this.currentItem=new UpdateData();
			boolean isDLL;
			
			// Boolean.valueOf gives false for a missing or non-"true" IsDLL, so such entries take
			// the language-prefixed path below.
			isDLL = Boolean.valueOf( atts.getValue("IsDLL") );
			currentItem.setIsDLL(isDLL);
			currentItem.setFileVersion(Integer.valueOf(atts.getValue("FileVersion")));
			
			String fileName = atts.getValue("FileName");
			String filetype = "";
			// For language code xx, FileName "a.png" with FileType 3 becomes "/xx_hd/a.png", and
			// with any other type "/xx/a.png"; DLL entries keep the bare name.
			if(Integer.valueOf(atts.getValue("FileType"))==3){
				filetype = "_hd";
			}
			if(isDLL == false){
				fileName = "/"+UDWService.getInstance().getLangCode()+filetype+"/"+fileName;
			}
								
			currentItem.setFileName(fileName);
			
			currentItem.setFileOffset(Integer.valueOf(atts.getValue("Offset")));
			
			currentItem.setFileSize(Integer.valueOf(atts.getValue("FileSize")));
			
			currentItem.setUpdateFilePath(atts.getValue("TargetFilePath"));
			
			currentItem.setHashCode(atts.getValue("HashValue"));
			
			UDWService.Log("[AUM][SAXParserHandler]====> FileName: " + fileName + ", Key: " + atts.getValue("Opt"));
												
			currentItem.setOption(atts.getValue("Opt"));
			
			currentItem.setIsNeedUpdate(false);
		}
		else if(localName.equals("ERRCODE"))
		{
			buffering = true;
			// Reset per element, because characters may deliver one element's text in several
			// chunks that are appended.
			contentBuff = "";
			UDWService.Log("[AUM][SAXParserHandler]====>ERRCODE!!!!!!!");
			
		}
		else if(localName.equals("ERRDESC"))
		{
			buffering = true;
			contentBuff = "";
		}
				
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (buffering)
		{
			contentBuff += new String(ch, start, length);
		}
	}
	
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	{

		if(localName.equals("ERRCODE"))
		{
			buffering = false;
			errCode = Integer.valueOf(contentBuff);
			UDWService.Log("[AUM][SAXParserHandler]====>>ERRCODE : " + errCode);
		}
		else if(localName.equalsIgnoreCase("ERRDESC"))
		{
			buffering = false;
			errDesc = contentBuff;
			UDWService.Log("[AUM][SAXParserHandler]====>>ERRDESC : " + errDesc);
		}
		else if(localName.equals("Update"))
		{
			// currentItem is added only on the Update end tag, so the caller's list grows in
			// document order.
			updateItemList.add(currentItem);
			buffering = false;
		}
	}
	
}
