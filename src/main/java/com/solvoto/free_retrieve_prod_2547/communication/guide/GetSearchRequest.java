/*
 * Fluent parameter holder for a search: query text, three flags choosing what to search, a shelf,
 * a guide id, and paging by page and pageSize. Every field except shelf keeps its Java default
 * (false, null or 0) until its with-method runs. Each with-method returns this, so calls chain
 * with the inherited callback setters in any order.
 */
package com.solvoto.free_retrieve_prod_2547.communication.guide;

import android.content.Context;

import com.solvoto.free_retrieve_prod_2547.KnowledgeApp;
import com.solvoto.free_retrieve_prod_2547.communication.AbstractRequestWithCallback;

public class GetSearchRequest
   extends AbstractRequestWithCallback<GetSearchRequest>
{
   public GetSearchRequest(Context context)
   {
      super(context);
   }

   public GetSearchRequest withSearchScreen(boolean searchScreen)
   {
      this.searchScreen = searchScreen;
      return this;
   }

   public GetSearchRequest withSearchContent(boolean searchContent)
   {
      this.searchContent = searchContent;
      return this;
   }

   public GetSearchRequest withSearchAudio(boolean searchAudio)
   {
      this.searchAudio = searchAudio;
      return this;
   }

   public GetSearchRequest withQuery(String query)
   {
      this.query = query;
      return this;
   }

   /**
    * Replaces the default shelf; passing null stores null, and the default is not restored.
    */
   public GetSearchRequest withShelf(String shelf)
   {
      this.shelf = shelf;
      return this;
   }

   public boolean getSearchScreen()
   {
      return searchScreen;
   }

   public boolean getSearchContent()
   {
      return searchContent;
   }

   public boolean getSearchAudio()
   {
      return searchAudio;
   }

   public String getQuery()
   {
      return query;
   }

   public String getShelf()
   {
      return shelf;
   }

   public GetSearchRequest withSomeGuideId(int someGuideId)
   {
      this.someGuideId = someGuideId;
      return this;
   }

   public int getSomeGuideId()
   {
      return someGuideId;
   }

   public GetSearchRequest withPage(int page)
   {
      this.page = page;
      return this;
   }

   public int getPage()
   {
      return page;
   }

   public GetSearchRequest withPageSize(int pageSize)
   {
      this.pageSize = pageSize;
      return this;
   }

   public int getPageSize()
   {
      return pageSize;
   }

   private boolean searchScreen;
   private boolean searchContent;
   private boolean searchAudio;
   private String query;
   /**
    * shelf is the only field that starts with a non-default value: KnowledgeApp.ALL_KNOWLEDGE,
    * read once when the request is built.
    */
   private String shelf = KnowledgeApp.ALL_KNOWLEDGE;
   private int someGuideId;
   /**
    * page and pageSize start at 0 and accept any int, because no range is checked here.
    */
   private int page;
   private int pageSize;
}
