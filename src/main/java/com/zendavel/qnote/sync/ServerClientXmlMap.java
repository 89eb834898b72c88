package com.zendavel.qnote.sync;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.zendavel.qnote.DataBase.DBInsertAPI;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class ServerClientXmlMap {

	/**
	 * Literal client checkbox fragments: a div around an input, with or without checked="checked",
	 * closed by CLIENT_CHECKBOX_POST_PART.
	 */
	final static public String CLIENT_CHECKBOX_CHECK_FRONT_PART = "<div><input type=\"checkbox\" checked=\"checked\">";
	final static public String CLIENT_CHECKBOX_NONCHK_FRONT_PART = "<div><input type=\"checkbox\" >";
	final static public String CLIENT_CHECKBOX_POST_PART = "</input></div>";
	
	/**
	 * Literal server checklist item fragments, with the same class and qn_task values that
	 * buildServerCheckBox sets.
	 */
	final static public String SERVER_CHECKBOX_CHECK_FRONT_PART = "<li class=\"qn_CheckItem_Selected\" qn_task=\"checked\">";
	final static public String SERVER_CHECKBOX_NONCHK_FRONT_PART = "<li class=\"qn_CheckItem_Normal\" qn_task=\"unchecked\">";
	final static public String SERVER_CHECKBOX_POST_PART = "</li>";
	
	/**
	 * Serializes the rewritten DOM through domBuilder.domtoString; when parsing fails, mXml is
	 * returned as given.
	 */
	static public String sXmltoCXml(String mXml)
	{
		DomBuilder domBuilder = new DomBuilder();
		Document doc = domBuilder.domBuildFromContent( mXml );
		Log.d("ServerClientXmlMap", "doc" + doc);
		
		if( doc != null ){			
			NamedNodeMap attr;
		
			NodeList nodeList = doc.getElementsByTagName("li");
			// Backwards: a live list drops each li replaced below.
			for(int i = nodeList.getLength() - 1 ; i >= 0 ; i--){
				Node oldLiNode = nodeList.item(i);
				
				attr = ((Element) oldLiNode).getAttributes();
				Node nodeAttr = attr.getNamedItem("qn_task");
				Node nodeTaskID = attr.getNamedItem("task_id");
				String taskID = null;
				if(nodeTaskID != null){
					taskID = nodeTaskID.getNodeValue();
				}
				// An li without qn_task is left in place; for one that has it, the task_id value,
				// if any, is carried onto the new input.
				if(nodeAttr != null){
					Element parentNode = (Element) oldLiNode.getParentNode();
					NodeList childNodes = oldLiNode.getChildNodes();
				
					String checkStr = nodeAttr.getNodeValue();
					boolean isChk = false;
					// Only the exact value "checked" marks the item done; any other qn_task value
					// builds an unchecked box.
					if(checkStr.equals("checked")){
						isChk = true;
					}
					Node newChkNode = buildClientCheckBox(doc , domBuilder, childNodes, isChk, taskID);
					Log.d("ServerClientXmlMap", "domtoString" + mXml );
					// The new div takes the li's place under the same parent.
					parentNode.replaceChild(newChkNode, oldLiNode);
				}
			}
			
			// make protocol-relative iframe sources absolute
			NodeList iframeList = doc.getElementsByTagName("iframe");
			for(int i = 0 ; i < iframeList.getLength() ; i++){
				Node iframeNode = iframeList.item(i);
				if( iframeNode.getTextContent() == null || iframeNode.getTextContent().trim().equals("") ){
					iframeNode.setTextContent( " " );
				}
				attr = ((Element) iframeNode).getAttributes();
				Node srcNode = attr.getNamedItem( "src" );
				if(srcNode != null){
					String src = srcNode.getNodeValue();
					if( src != null && src.startsWith( "//" )){
						src = src.replaceFirst( "//",  "http://" );
						((Element) iframeNode).setAttribute("src" , src);
					}
				}
			}
			
			mXml = domBuilder.domtoString(doc);
		}
		
		return mXml;
	}

	static public void ParseCXmlTagToDB( String mXml ,int PageCID, Context context)
	{
		Log.d("ParseCXmlTagToDB", "doc mXml  =>" + mXml );
		
		DBUtilityAP.updatePageTodoCheckUpdate(context, PageCID, 0);
		
		DomBuilder domBuilder = new DomBuilder();
		Document doc = domBuilder.domBuildFromContent( mXml );
		if( doc != null ){	
			NodeList nodeList = doc.getElementsByTagName("div");
		
			for(int i = 0 ; i < nodeList.getLength() ; i++){
				Node div = nodeList.item(i);
				Node input = DomUtils.getFirstElement(div);
							
				if(input != null && input.getNodeName().equals("input")) {
						
					NamedNodeMap attr = input.getAttributes();
					Node nodeAttr = attr.getNamedItem("type");
					Node checked = attr.getNamedItem("checked");
					Node taskID = attr.getNamedItem("task_id");

					Element divCal = null;
					// Calendar data is read from the first div nested inside the input, because
					// client markup keeps the item's content inside the input.
					NodeList divCalList = ((Element) (input)).getElementsByTagName( "div" );
					if( divCalList.getLength() > 0 ){
						divCal =  (Element)( divCalList.item( 0 ) ) ;				
						Log.d("timeStr", "list >0");
					}
					Log.d("timeStr", "calStartTime" + divCalList);
					String calStartTime = "";
					String calEndTime = "";
					String calPureDescript =  "";
					if( divCal != null ){
						NamedNodeMap attrCal = divCal.getAttributes();
						Node nodeAttrCal = attrCal.getNamedItem("qn_calendar");
						if(nodeAttrCal == null ){
							Log.d("timeStr", "nodeAttrCal null");
						}else{
							Log.d("timeStr", "nodeAttrCal");
						}
						
						if(  nodeAttrCal != null ){							
							NodeList spanList = divCal.getElementsByTagName( "span" );		
							for(int j = 0 ; j < spanList.getLength() ; j++ ){
								Element spanCalerdar = (Element)(spanList.item(j));
								String attVal = DomUtils.getAttributeValue(spanCalerdar, "class");
								// Span classes are matched ignoring case; each matching span must
								// have a first child, since its text is read from that child.
								if( attVal.equalsIgnoreCase("qn_calendar start")){
									calStartTime = spanCalerdar.getFirstChild().getTextContent();
									Log.d("timeStr", "calStartTime" + calStartTime);
								}else if(attVal.equalsIgnoreCase("qn_calendar end")){
									calEndTime = spanCalerdar.getFirstChild().getTextContent();
									Log.d("timeStr", "calEndTime" + calEndTime);
								}else if( attVal.equalsIgnoreCase("qn_calendar desc")){
									calPureDescript = spanCalerdar.getFirstChild().getTextContent();
									Log.d("timeStr", "calPureDescript" + calPureDescript);
								}
							}
						}
					}
					Log.d("timeStr", "123");
					// An empty time string gives 0, so an item without calendar spans stores 0 for
					// both times.
					long l_startTime = convertTimetoLong(calStartTime);
					long l_endTime = convertTimetoLong( calEndTime );
					
	                Log.d("inputcontent", ""+ input.getNodeName());
	            	if( nodeAttr != null && nodeAttr.getNodeValue().equals("checkbox") ){
	            		String toDoContent = input.getTextContent();
		            		Log.d("inputcontent", "toDoContent:" + toDoContent);
		            		Log.d("inputcontent", "PageCID:" + PageCID);
		            		// When the input itself holds no text, the whole div's text becomes
		            		// the description.
		            		if( toDoContent.equals( "" ) && div.getTextContent() != null )
		            		toDoContent = div.getTextContent();
		            		ContentValues cv = new ContentValues();
							cv.put("todo_page_id", PageCID);
							cv.put("todo_description", toDoContent);
					
							// No checked attribute, or "false" in any case, stores "0"; any other
							// value, such as "checked", stores "1".
							if( checked == null)
							{
								cv.put("todo_is_complete","0");
								Log.d("inputcontent", "FIELD_TODO_IS_COMPLETE 0");
							}	
							else
							{
								if( checked.getNodeValue().equalsIgnoreCase("false"))
								{
									cv.put("todo_is_complete","0");
									Log.d("inputcontent", "FIELD_TODO_IS_COMPLETE 0");
								}else{
									cv.put("todo_is_complete","1");
									Log.d("inputcontent", "FIELD_TODO_IS_COMPLETE 1");
								}
							}
							
							// TASK_ID
							String task_id = "";
							if( taskID != null )
							{
								task_id = taskID.getNodeValue();
								cv.put("todo_task_id", task_id);
							}
							cv.put("todo_start_time", l_startTime);
							cv.put("todo_end_time", l_endTime);
							// Flags the row as seen in this pass so deletePageNonUpdateTodo keeps
							// it.
							cv.put("todo_check_update", 1);
							// insert the todo when no existing one was updated
							if(DBUtilityAP.updateToDoByTaskID(context,cv, task_id , PageCID,false ) <= 0 ){
								DBInsertAPI.insertTodo(context,cv,false);
							}
							
								
					}
				}
			}
			DBUtilityAP.deletePageNonUpdateTodo(context,PageCID);
		}else{
			Log.d("ParseCXmlTagToDB", "doc null  =>" + mXml );
		}
	}
	
	/**
	 * Parses "yyyy-MM-dd HH:mm" in the default time zone into epoch milliseconds; an empty string
	 * or a parse failure gives 0.
	 */
	private static  long convertTimetoLong( String timeStr ){
		long l = 0;
		Log.d("timeStr", "" + timeStr);
		if( !timeStr.equals("") ){
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");	  
			try {
				Date d1 = df.parse(timeStr);
				l = d1.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return l;
	}
	
	/**
	 * Inverse of sXmltoCXml: each div led by a checkbox input becomes a server li with qn_task,
	 * class and task_id set; other divs stay as they are.
	 */
	static public String cXmltoSXml(String mXml)  {
		Log.d("cXmltoSXml", "client mXml  =>" + mXml );
		
		DomBuilder domBuilder = new DomBuilder();
		Document doc = domBuilder.domBuildFromContent( mXml );
		
		if( doc != null ){	
			NodeList nodeList = doc.getElementsByTagName("div");
		
			// Backwards: a live list drops each div replaced below.
			for(int i = nodeList.getLength() - 1 ; i >= 0 ; i--){
				Node div = nodeList.item(i);
				Node parentOfChkDiv = div.getParentNode();
				Node chkDiv = div;
	            Node input = DomUtils.getFirstElement(div);
				// The input's tag name is accepted in lower or upper case.
				if(input != null && (input.getNodeName().equals("input") || input.getNodeName().equals("INPUT"))) {

					NamedNodeMap attr = input.getAttributes();
					Node nodeAttr = attr.getNamedItem("type");
					NodeList dataList = input.getChildNodes();
					Log.d("cXmltoSXml", "nodeAttr.getNodeValue()" + (nodeAttr != null ? nodeAttr.getNodeValue() : null));
		            if( nodeAttr != null && nodeAttr.getNodeValue().equals("checkbox") ){
		            	if( attr.getNamedItem("checked") != null ){
		            		Log.d("checked~~",""+ attr.getNamedItem("checked").getNodeValue() );
		            	}
		            	boolean isChk = false;
		            	// Same rule as in ParseCXmlTagToDB: a missing checked attribute or "false"
		            	// means unchecked, and any other value means checked.
		            	if( attr.getNamedItem("checked") == null ){
		            		isChk = false;
		            	}
		            	else{
		            		if( attr.getNamedItem("checked").getNodeValue().equalsIgnoreCase("false")){
		            			isChk = false;
		            		}else{
		            			isChk = true;
		            		}
		            	}
		            	
		            	String taskID = null;
		            	if(attr.getNamedItem("task_id") != null){
		            		taskID = attr.getNamedItem("task_id").getNodeValue();
		            	}
						Node checkItem = buildServerCheckBox( doc , domBuilder, dataList, isChk , taskID);
						
						Node next = null;
						// The div's non-input children are moved into the li in their order, each
						// inserted before the one moved just before it; for children [input, A,
						// B], B is appended first (next is null), then A goes before B, giving [A,
						// B].
						for( int j = chkDiv.getChildNodes().getLength() - 1 ; j >= 0 ;j-- ){
							if( !chkDiv.getChildNodes().item(j).getNodeName().equalsIgnoreCase("input") ){
								// insertBefore moves the node, so it is taken out of the div as it
								// is added to the li; going backwards keeps a live list's indices.
								next = checkItem.insertBefore(chkDiv.getChildNodes().item(j), next);
							}
						}
						
						// The li, holding the input's children from dataList followed by the div's
						// other children, replaces the div.
						parentOfChkDiv.replaceChild( checkItem,chkDiv );
						Log.d("cXmltoSXml", "2 parentOfChkDiv:"+domBuilder.domtoString( chkDiv ));
		            }
				}
			}
			mXml = domBuilder.domtoString( doc );
			Log.d("cXmltoSXml", "server mXml  =>" + mXml );
		}else{
			Log.d("cXmltoSXml", "doc null  =>" + mXml );
		}
		return mXml;
	}
	
	/**
	 * Builds the input from the server item's child nodes through createNewClientChkbox, marks it
	 * as a disabled checkbox with fixed classes, adds checked and task_id when given, and wraps it
	 * in a new div.
	 */
	private static Node buildClientCheckBox( Document document, DomBuilder domBuilder, NodeList datas ,boolean isChecked , String taskID)	{
			Node newInputNode = domBuilder.createNewClientChkbox( document ,"input" ,datas);
			if( isChecked ){
				domBuilder.setAttribute(newInputNode, "type", "checkbox");
				domBuilder.setAttribute(newInputNode, "checked", "checked");
			}else{
				domBuilder.setAttribute(newInputNode, "type", "checkbox");
			}
			
			if(taskID != null){
				domBuilder.setAttribute(newInputNode, "task_id", taskID);
			}
			domBuilder.setAttribute(newInputNode, "class", "regular-checkbox big-checkbox");
			domBuilder.setAttribute(newInputNode, "disabled", "disabled");
		
			Node divNode = domBuilder.createNewElementAndSet(document, "div", null); 
			divNode.appendChild( newInputNode );
			
		return divNode;
	}
	
	/**
	 * Builds a qn_calendar="event" div with fixed styling and copies the given nodes into it.
	 */
	private static Node buildClientCalendar( Document document, DomBuilder domBuilder , NodeList datas ){
		Node divNode = domBuilder.createNewElementAndSet(document, "div", null); 
		domBuilder.setAttribute(divNode, "qn_calendar", "event");
		domBuilder.setAttribute(divNode, "style", "color:#990000;height: 22px; line-height:22px; vertical-align: middle;");
		domBuilder.setAttribute(divNode, "data-mce-style", "color: #990000; height: 22px; line-height: 22px; vertical-align: middle;");
	
		for (int i = 0 ; i < datas.getLength(); i++ ){
			
			// An img is copied only when its src is the server calendar icon path, and then it is
			// replaced by a new img pointing at the app's bundled asset; other images are dropped.
			if( datas.item(i).getNodeName().equalsIgnoreCase("img") ){
				Node nodeAttr = ((Element) datas.item(i)).getAttributes().getNamedItem("src");
				if( nodeAttr != null ){
					Log.d("nodeAttr", "" + nodeAttr.getNodeValue());
					boolean b = nodeAttr.getNodeValue().equalsIgnoreCase("/qnote/js/lib/tinymce/skins/lightgray/img/qn_calendar.png");
					if( b ){
						Node newInputNode = domBuilder.createNewElementAndSet(document ,"img" , null);
						domBuilder.setAttribute(newInputNode, "src", "file:///android_asset/qn_calendar.png");
						domBuilder.setAttribute(newInputNode, "alt", "");
						domBuilder.setAttribute(newInputNode, "data-mce-src", "file:///android_asset/qn_calendar.png");
						divNode.appendChild( newInputNode );
					}
				}
			}else if( datas.item(i).getNodeType() == Node.TEXT_NODE ){
				Log.d("text123", ""+datas.item(i).getNodeValue() );
				divNode.appendChild( datas.item(i) );
			}else{
				divNode.appendChild( datas.item(i) );
			}
		}
		
	return divNode;
}
	
	/**
	 * Creates the li from dataList through createNewServerChkBox and sets qn_task and class as a
	 * pair, "checked" with qn_CheckItem_Selected or "unchecked" with qn_CheckItem_Normal.
	 */
	private static Node buildServerCheckBox( Document document, DomBuilder domBuilder, NodeList dataList , boolean isChecked , String taskID )	{

		Node newLiNode = 
		domBuilder.createNewServerChkBox( document, "li", dataList );

		if( isChecked ){
			domBuilder.setAttribute(newLiNode, "qn_task", "checked");			
			domBuilder.setAttribute(newLiNode, "class", "qn_CheckItem_Selected");
		}else{
			domBuilder.setAttribute(newLiNode, "qn_task", "unchecked");
			domBuilder.setAttribute(newLiNode, "class", "qn_CheckItem_Normal");
		}
		
		if(taskID != null){
			domBuilder.setAttribute(newLiNode, "task_id", taskID);
		}
		
		Log.d("newLiNode", ""+ newLiNode.getNodeName());
		return newLiNode;
	}
	
	/**
	 * Runs JTidy over UTF-8 bytes to get XHTML of the body content and wraps the result in a body
	 * element.
	 */
	public static String makeDataWellformat(String data) throws UnsupportedEncodingException {		
		Tidy tidy=new Tidy();
		
		
		Log.d("jtodystr", "data "+ data);
		tidy.setInputEncoding("UTF-8");	 
		tidy.setOutputEncoding("UTF-8");
		// A wrap length of Integer.MAX_VALUE keeps JTidy from breaking lines.
		tidy.setWraplen(Integer.MAX_VALUE);
        // Only the body's content is printed, which is why the result gets wrapped in a body tag
        // below.
        tidy.setPrintBodyOnly(true);

		tidy.setXmlOut(true);
		tidy.setForceOutput(true);
		tidy.setSmartIndent(true);
		
		ByteArrayInputStream inputStream = new ByteArrayInputStream(data.getBytes("UTF-8"));
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		tidy.parseDOM(inputStream, outputStream);
		Log.d("jtodystr", "makeDataWellformat:   " + outputStream.toString());
		String body = "<body>"+outputStream.toString()+"</body>";
		Log.d("jtodystr", "body:   " +body);
		// If JTidy prints nothing, the input is returned unchanged rather than an empty body.
		data = ( !outputStream.toString().equals("") )?body:data;
		return data;
	}

}
