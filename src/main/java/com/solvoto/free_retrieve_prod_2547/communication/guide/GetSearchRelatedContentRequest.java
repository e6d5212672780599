/*
 * Fluent parameter holder for a related-content search: query text, three flags choosing what to
 * search, a guide id, and paging by page and pageSize. Each field keeps its Java default (false,
 * null or 0) until its with-method runs, so a consumer can receive a null query or a page size of
 * 0. Each with-method returns this, so calls chain with the inherited callback setters in any
 * order.
 */
package com.solvoto.free_retrieve_prod_2547.communication.guide;

import android.content.Context;

import com.solvoto.free_retrieve_prod_2547.communication.AbstractRequestWithCallback;

public class GetSearchRelatedContentRequest
   extends AbstractRequestWithCallback<GetSearchRelatedContentRequest>
{
   public GetSearchRelatedContentRequest(Context context)
   {
      super(context);
   }

   /**
    * The three search flags are independent, and nothing here requires any of them to be true.
    */
   public GetSearchRelatedContentRequest withSearchScreen(boolean searchScreen)
   {
      this.searchScreen = searchScreen;
      return this;
   }

   public GetSearchRelatedContentRequest withSearchContent(boolean searchContent)
   {
      this.searchContent = searchContent;
      return this;
   }

   public GetSearchRelatedContentRequest withSearchAudio(boolean searchAudio)
   {
      this.searchAudio = searchAudio;
      return this;
   }

   public GetSearchRelatedContentRequest withQuery(String query)
   {
      this.query = query;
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

   public GetSearchRelatedContentRequest withForGuideId(int forGuideId)
   {
      this.forGuideId = forGuideId;
      return this;
   }

   public int getForGuideId()
   {
      return forGuideId;
   }

   public int getPage()
   {
      return page;
   }

   public GetSearchRelatedContentRequest withPage(int page)
   {
      this.page = page;
      return this;
   }

   public int getPageSize()
   {
      return pageSize;
   }

   public GetSearchRelatedContentRequest withPageSize(int pageSize)
   {
      this.pageSize = pageSize;
      return this;
   }

   private boolean searchScreen;
   private boolean searchContent;
   private boolean searchAudio;
   /**
    * Stays null unless withQuery is called; it is stored exactly as given, without trimming or
    * checks.
    */
   private String query;
   private int forGuideId;
   /**
    * page and pageSize take any int, including negatives, because no range is checked here.
    */
   private int page;
   private int pageSize;
}
