/*
 * Describes one row of a navigation drawer: its kind, title, icon resource, id, a seconds offset
 * and an optional attached model object. The static factories each pick a kind and fill the unused
 * values with defaults, and every constructor ends in the six-argument one. Only the title, icon,
 * selection flag and model can change after construction.
 */
package com.solvoto.free_retrieve_prod_2547.model;

public class NavDrawerItem {
		
	/**
	 * Starts false, and only withSelected sets it.
	 */
	private boolean selected;
	private ItemType itemType = ItemType.PAGE;
	private String title;
	private int icon;
	private int id;
	private double seconds;
	private Object model;
	
	/**
	 * Headers get the given icon, id 0 and seconds 0.0.
	 */
	public static NavDrawerItem header(String headerTitle, int iconRes){
		return new NavDrawerItem(ItemType.HEADER, headerTitle, iconRes);
	}
	
	public static NavDrawerItem coverHeader(String title, int iconRes) {
		return new NavDrawerItem(ItemType.COVER_HEADER, title, iconRes);
	}
	
	public static NavDrawerItem page(String title, int id){
		// With two int arguments, overload resolution picks the (type, title, icon, id)
		// constructor, so icon is -1 and id is the given id.
		return new NavDrawerItem(ItemType.PAGE, title, -1, id);
	}
	
	public static NavDrawerItem bookmark(String title, int id, double seconds){
		// The double argument selects the (type, title, id, seconds) constructor, which sets the
		// icon to -1.
		return new NavDrawerItem(ItemType.VIDEO_BOOKMARK, title, id, seconds);
	}
	
	public static NavDrawerItem relatedContent(String title, int id, int iconRes, RelatedContent relatedContent){
		// The RelatedContent becomes the model.
		return new NavDrawerItem(ItemType.RELATED_CONTENT, title, iconRes, id, 0.0, relatedContent);
	}
	
	public static NavDrawerItem index(String title){
		// Index words carry no icon (-1) and have id 0.
		return new NavDrawerItem(ItemType.INDEX_WORD, title, -1);
	}
	
	public NavDrawerItem(ItemType type, String title, int id, double seconds){
		this(type, title, -1, id, seconds, null);
	}
	
	public NavDrawerItem(ItemType itemType, String title, int icon){
		this(itemType, title, icon, 0, 0.0, null);
	}
	
	public NavDrawerItem(ItemType itemType, String title, int icon, int id){		
		this(itemType, title, icon, id, 0.0, null);
	}
	
	public NavDrawerItem(ItemType itemType, String title, int icon, int id, double seconds, Object model){
		this.itemType = itemType;
		this.title = title;
		this.icon = icon;
		this.id = id;
		this.seconds = seconds;
		this.model = model;
	}
	
	public String getTitle() {
		return title;
	}
	public int getIcon() {
		return icon;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	public void setIcon(int icon) {
		this.icon = icon;
	}	
	public ItemType getItemType() {
		return itemType;
	}			
	public int getId() {
		return id;
	}				
	public double getSeconds() {
		return seconds;
	}
	
	public boolean isSelected() {
		return selected;
	}
	public NavDrawerItem withSelected(boolean selected) {
		this.selected = selected;
		return this;
	}	
	
	public Object getModel() {
		return model;
	}
	
	public NavDrawerItem withModel(Object model) {
		this.model = model;
		return this;
	}
	
	public enum ItemType{
		HEADER,
		COVER_HEADER,
		PAGE,
		VIDEO_BOOKMARK,
		INDEX_WORD, 
		RELATED_CONTENT;
	}
}
