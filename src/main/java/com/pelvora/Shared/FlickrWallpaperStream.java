package com.pelvora.Shared;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class that retrieves a stream of photos that are "interesting" on Flickr.
 */
public class FlickrWallpaperStream implements Runnable
{
    /** A delegate for the Flickr wallpaper stream */
    public static interface FlickrWallpaperStreamDelegate
    {
        /** Called when the class is ready to get a new wallpaper
         * 
         * @return If the delegate is ready for a new wallpaper */
        public boolean flickrShouldGetNextImage();
        
        /** Called when the class's status is changed and needs to be refreshed in UI. */
        public void flickrStateChanged();
        
        /** Called when a new wallpaper is loaded
         * 
         * @param f The wallpaper file
         * @param title  The title of the image
         * @param author The author of the image
         * @param authorURL The url to the image's page on Flickr */
        public void flickrGotNewWallpaper(File f, String title, String author, String authorURL);  
    }
    
    // Base URL for API
    final static String baseUrl = "https://api.flickr.com/services/rest/";

    // Update rate
    static long updateRate = 1000 * 60 * 15; //15 minutes

    // Last update
    static long lastUpdate = 0;
    
    // Delegate
    ArrayList<FlickrWallpaperStreamDelegate> delegates;
    
    // API key/temp folder
    String apiKey = null;
    File tempFolder = null;
    
    // Last image we downloaded
    File lastImage = null;
    String lastImageTitle = "", lastImageAuthor = "", lastImageURL = "";

    // Update thread
    Thread updateThread = null;
    
    // Ids used
    ArrayList<String> usedIds = new ArrayList<String>();

    // Handler and delegate
    Handler handler = null;
    boolean loading = false;
    
    // Creates the stream
    public FlickrWallpaperStream(String apikey, File tempfolder, Context ctx)
    {
        super();
        
        apiKey = apikey;
        tempFolder = tempfolder;
        tempFolder.mkdirs();
        delegates = new ArrayList<FlickrWallpaperStreamDelegate>();
        handler = new Handler(ctx.getMainLooper());
        
        // Load old data
        File lImage = new File(tempFolder, "flickr_last_image.jpg");
        File lImageData = new File(tempFolder, "flickr_last_image.txt");
        File lUsedIds = new File(tempFolder, "flickr_used_ids.txt");

        if(lImage.exists()) lastImage = lImage;

        if(lImageData.exists())
        {
            try
            {
                Scanner scan = new Scanner(lImageData);
                lastImageTitle = scan.nextLine();
                lastImageAuthor = scan.nextLine();
                lastImageURL = scan.nextLine();
                scan.close();
            }
            catch (FileNotFoundException | NoSuchElementException e)
            {
                e.printStackTrace();
            }
        }

        if(lUsedIds.exists())
        {
            try
            {
                Scanner scan = new Scanner(lUsedIds);
                while(scan.hasNextLine())
                    usedIds.add(scan.nextLine());

                scan.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /** Return list of delegates
     * 
     * @return The list of delegates */
    public List<FlickrWallpaperStreamDelegate> getDelegates()
    {
        return delegates;
    }

    /** Get if a new image is being loaded */
    public boolean isLoading()
    {
        return loading;
    }
    
    /** Sets the amount of time to wait between getting new images.
     * 
     *  @param ms The amount of time to wait between getting new images. */
    public void setUpdateRate(long ms)
    {
        updateRate = ms;
    }
    
    /** Adds a delegate to wait for the latest photo
     * 
     * @param d The delegate to add */
    public void addDelegate(FlickrWallpaperStreamDelegate d)
    {
        if(!delegates.contains(d))
        {
            delegates.add(d);
            if(delegates.size() == 1) start();
        }
    }
    
    /** Removes a delegate from waiting for the latest photo 
     * 
     * @param d The delegate to remove */
    public void removeDelegate(FlickrWallpaperStreamDelegate d)
    {
        delegates.remove(d);
        if(delegates.size() == 0) stop();
    }
    
    /** Retrieves the most recent image
     * 
     * @return The image, or null if it hasn't been found yet */
    public File getLastImage()
    {
        return lastImage;
    }
    
    /** Retrieves the most recent image's title
     * 
     * @return The image title */
    public String getLastTitle()
    {
        return lastImageTitle;
    }
    
    /** Retrieves the most recent image's author's name
     * 
     * @return The image author's name */
    public String getLastAuthor()
    {
        return lastImageAuthor;
    }
    
    /** Retrieves the most recent image's page url
     * 
     * @return The image's page url */
    public String getLastURL()
    {
        return lastImageURL;
    }
    
    /** Start getting new wallpapers */
    public void start()
    {
        if(updateThread == null)
        {
            updateThread = new Thread(this);
            updateThread.setDaemon(true);
            updateThread.setName("Flickr Update Thread");
            updateThread.setPriority(Thread.MIN_PRIORITY);
            updateThread.start();
        }
    }
    
    /** Stop getting new wallpapers */
    public void stop()
    {
        if(updateThread != null)
        {
            updateThread.interrupt();
            updateThread = null;
        }
    }
    
    /** Update now! */
    public void updateNow()
    {
        lastUpdate = 0;
        if(updateThread != null)
        {
            stop();
            start();
        }
    }
    
    /** Thread to update */
    public void run()
    {
        while(!Thread.interrupted() && (updateThread != null))
        {
            // Update every n minutes
            if((System.currentTimeMillis() - lastUpdate) >= updateRate)
            {
                try
                {
                    // Get new wallpaper if all are ready!
                    boolean shouldUpdate = true;
                    for(FlickrWallpaperStreamDelegate d : delegates)
                    {
                        if(!d.flickrShouldGetNextImage())
                        {
                            shouldUpdate = false;
                            break;
                        }
                    }
                    
                    if(shouldUpdate)
                    {
                        System.out.println("Flickr: Started getting new image");
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loading = true;
                                for(FlickrWallpaperStreamDelegate d : delegates)
                                    d.flickrStateChanged();
                            }
                        });

                        boolean success = false;
                        try
                        {
                            success = getImageFromPage(1);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        
                        if(success)
                        {
                            System.out.println("Flickr: Finished loading image");
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    loading = false;
                                    for(FlickrWallpaperStreamDelegate d : delegates)
                                        d.flickrGotNewWallpaper(lastImage, lastImageTitle, lastImageAuthor, lastImageURL);
                                }
                            });
                        }
                        else
                        {
                            System.out.println("Flickr: Failed to load image");
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    loading = false;
                                    for(FlickrWallpaperStreamDelegate d : delegates)
                                        d.flickrStateChanged();
                                }
                            });

                            try
                            {
                                Thread.sleep(1000 * 60); //Wait 1 minute before trying again
                            }
                            catch (InterruptedException e)
                            {
                                break;
                            }
                        }
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(1000 * 60); //Wait 1 minute
                        }
                        catch (InterruptedException e)
                        {
                            break;
                        }
                    }

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    Thread.sleep(1000 * 60);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }
        }
    }

    // Gets an image from the page
    boolean getImageFromPage(int page) throws IOException, ParserConfigurationException, SAXException
    {
        // Get string of XML from flickr
        String url = 
        (ServerSettings.getString("flickrURL") != null ? ServerSettings.getString("flickrURL") : baseUrl) + 
        "?method=flickr.interestingness.getList" +
        "&api_key=" + apiKey + 
        "&page=" + page +
        "&extras=owner_name,license,url_k";

        URL u = new URL(url);
        
        // Parse the XML, without resolving DTDs or external entities
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e)
        {
            factory.setExpandEntityReferences(false);
        }
        DocumentBuilder docBuilder = factory.newDocumentBuilder();
        Document document = docBuilder.parse(u.openStream());  
        NodeList photos = document.getElementsByTagName("photo");
        
        // Go through photos and look for 1 that we haven't done yet
        for(int i = 0; i < photos.getLength(); i++)
        {
            Node tag = photos.item(i);
            String id = tag.getAttributes().getNamedItem("id").getNodeValue();
            String title = tag.getAttributes().getNamedItem("title").getNodeValue();
            String owner = tag.getAttributes().getNamedItem("owner").getNodeValue(); 
            String ownername = (tag.getAttributes().getNamedItem("ownername") == null) ? 
                                null : tag.getAttributes().getNamedItem("ownername").getNodeValue();
            String imageUrl = (tag.getAttributes().getNamedItem("url_k") == null) ? 
                               null : tag.getAttributes().getNamedItem("url_k").getNodeValue();
            
            if(!usedIds.contains(id) && (imageUrl != null) && !imageUrl.isEmpty()) return loadImage(id, title, owner, ownername, imageUrl);
        }
        
        // Get the next page
        if(photos.getLength() > 0)
        {
            if(!Thread.interrupted() && (updateThread != null)) 
                return getImageFromPage(page + 1);
            else return false;
        }
        
        // Failed
        return false;
    }
    
    // Loads a specific image
    boolean loadImage(String id, String title, String owner, String ownername, String url) throws MalformedURLException, IOException
    {
        // Generate page URL
        final String pageUrl = "http://www.flickr.com/photos/" + owner + "/" + id;
        
        // Download image to a temp file
        File tempFile = new File(tempFolder, "flickr_temp_image.jpg");
        
        // Download the url's contents to the file
        if(!Thread.interrupted() && (updateThread != null))
        {
            System.out.println("Flickr: Downloading new image...");
            InputStream is = new URL(url).openStream();
            OutputStream os = new FileOutputStream(tempFile);
            
            byte[] bfr = new byte[32768];
            while(true)
            {
                int amt = is.read(bfr);
                if(amt == -1) break;
                os.write(bfr, 0, amt);
                
                // Stopped while downloading
                if(Thread.interrupted() || (updateThread == null))
                {
                    is.close();
                    os.close();
                    return false;
                }
            }
            
            is.close();
            os.close();
            
            // It worked, then copy contents to main master folder
            if(lastImage != null) lastImage.delete();
            lastImage = new File(tempFolder, "flickr_last_image.jpg");
            tempFile.renameTo(lastImage);
            
            // Save metadata
            lastImageTitle = title;
            lastImageAuthor = ownername;
            lastImageURL = pageUrl;
            lastUpdate = System.currentTimeMillis();
            usedIds.add(id);
            
            // Save usedIDs and image metadata
            save();
            
            return true;
        }
        else return false;
    }
    
    // Save image metadata and usedIds
    void save() throws IOException
    {
        File lImageData = new File(tempFolder, "flickr_last_image.txt");
        File lUsedIds = new File(tempFolder, "flickr_used_ids.txt");

        FileWriter fw = new FileWriter(lImageData);
        fw.write(lastImageTitle);
        fw.write("\n");
        fw.write(lastImageAuthor);
        fw.write("\n");
        fw.write(lastImageURL);
        fw.write("\n");
        fw.close();

        FileWriter fw1 = new FileWriter(lUsedIds);
        for(String id : usedIds)
        {
            fw1.write(id);
            fw1.write("\n");
        }
        fw1.close();
    }
}
