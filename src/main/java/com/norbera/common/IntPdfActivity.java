/*
 * Opens a downloaded PDF in the embedded reader, whether the file is plain or AES-encrypted. When
 * the download for this activity's url is reported, OpenPDFViewer initializes the native library,
 * creates the PDFReader and asks OpenPDFDoc to load the document. A plain file is opened from its
 * path, while an encrypted one is first decrypted into memory. If loading fails, OpenPDFDoc
 * releases the reader, the document and the native temp state, resets the library item and starts
 * a new download. onDestroy runs the same teardown.
 */
package com.norbera.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.norbera.common.Utils.EPLocal;
import com.norbera.common.Utils.LogUtil;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFReader;
import com.radaee.view.PDFVPage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

public class IntPdfActivity extends PdfActivity implements PDFReader.PDFReaderListener
{
    /**
     * Turns on encrypted handling before delegating to the parent, and returns true whatever the
     * parent returns.
     */
    @Override
	protected boolean BeforeActivityCreated(Bundle savedInstanceState)
    {
    	bEncrypt = true;

        super.BeforeActivityCreated(savedInstanceState);

        return true;
    }

	/**
	 * Reacts only to the update for this activity's own url and ignores updates for other items.
	 */
	@Override
	public void DownloadLibraryUpdate(String id)
    {
        if (url.equals(id))
        {
			OpenPDFViewer(id);
        }
    }

	/**
	 * Does nothing unless the library item exists and is stored locally. Global.Init must run
	 * before the PDFReader is created, and bInitialized records that it ran so teardown knows to
	 * call Global.RemoveTmp. The reader becomes the content view only after OpenPDFDoc reports
	 * success.
	 */
	public void OpenPDFViewer(String id)
    {
        DownloadLibraryItem dli = downloadLibrary.GetItem(id);

        if (dli != null && dli.Local())
		{
			LogUtil.i("PdfActivity", "Launching PDF Viewer: " + id);
			File file = new File(dli.GetFilePath());
			Uri path = Uri.fromFile(file);

			try
			{
                Global.Init(this);
                bInitialized = true;

                pdfViewer = new PDFReader(this, null);
                LogUtil.i("IntPdfActivity", "Launching internal pdf viewer: " + path);

                if(OpenPDFDoc(path.toString()))
				{
					pdfViewer.PDFOpen(pdfDoc, true, this);
					setContentView(pdfViewer);
                }
            }
			catch (UnsatisfiedLinkError e)
			{
				// Thrown when the native PDF library cannot be loaded; the user gets a short toast
				// instead.
				LogUtil.e("IntPdfActivity", "Failed to load linked library " + e.getLocalizedMessage());
				Toast.makeText(this, EPLocal.getString(204), Toast.LENGTH_SHORT).show();
			}
		}
	}

    /**
     * Reader state shared by OpenPDFViewer, OpenPDFDoc and onDestroy. Each one is reset to null or
     * false once released, so a later cleanup pass skips it.
     */
    private Document pdfDoc = null;
    private PDFReader pdfViewer = null;
    private boolean bInitialized = false;

    /**
     * Returns true only when the document opened; every failure also starts a re-download and
     * returns false. Any earlier document is closed first, along with the reader's hold on it,
     * before a new Document replaces it.
     */
    private boolean OpenPDFDoc(String path)
    {
		if( pdfDoc != null )
		{
			pdfViewer.PDFClose();
			pdfDoc.Close();
			pdfDoc = null;
		}
		pdfDoc = new Document();

        // Uri.fromFile produced a file URI, so stripping the scheme gives back the plain path.
        String filePath = path.replace("file://", "");
        int ret = 0;
		boolean bShowReadme = true;
        byte[] causeBuf = null;

		if (bEncrypt)
		{
			try
			{
				// check for pdf header
				RandomAccessFile raf = new RandomAccessFile(filePath, "r");
				// The first five bytes are compared with the five-character header, and
				// bShowReadme stays true only if all five match, which marks a plain PDF.
				byte[] firstFour = new byte[5];
				raf.read(firstFour);
				raf.close();

				byte bytePDF[] = "%PDF-".getBytes();
				for (int i = 0; i < 5; i++)
				{
					if (firstFour[i] != bytePDF[i])
					{
						bShowReadme = false;
						break;
					}
				}

				if (bShowReadme)
				{
                    LogUtil.i("IntPdfActivity", "PDF is not encrypted. Opening normally.");
				}
				else
				{
	                // Anything without the header is treated as ciphertext and read whole into
	                // memory, so its length must fit in an int.
	                RandomAccessFile b = new RandomAccessFile(filePath, "r");
	                int fileSize = (int) b.length();
	                byte[] encBuf = new byte[fileSize];
	                b.readFully(encBuf);
	                b.close();

	                // setup the stream
	                ByteArrayInputStream baInStream = new ByteArrayInputStream(encBuf);

	                // decrypt with AES
	                Cipher c1 = Cipher.getInstance("AES");
	                // The transformation names only the algorithm, so the provider's default mode
	                // and padding apply.
	                c1.init(Cipher.DECRYPT_MODE, App.data().encryptionKey());
	                CipherInputStream in = new CipherInputStream(baInStream, c1);

	                DataInputStream dis =  new DataInputStream(in);

	                // read the decrypted bytes: they come in parts, and are fewer than the encrypted ones
	                causeBuf = new byte[fileSize];
	                int len = 0, n;
	                // read may return fewer bytes than requested, so the loop keeps filling from
	                // offset len until end of stream. For example, a 4096-byte file that decrypts
	                // to 4080 bytes ends with len 4080, and copyOf trims the unused tail.
	                while ((n = dis.read(causeBuf, len, causeBuf.length - len)) > 0)
	                    len += n;
	                causeBuf = java.util.Arrays.copyOf(causeBuf, len);
	                dis.close();
	                baInStream.close();
				}
            }
			catch (FileNotFoundException e)
			{
                LogUtil.e("IntPdfActivity", "Unable to find file:" + filePath);
            }
			catch (IOException e)
			{
                LogUtil.e("IntPdfActivity", "Unable to read file:" + filePath);
            }
			catch (NoSuchAlgorithmException e)
			{
                LogUtil.e("IntPdfActivity", "No such algorithm");
            }
			catch (NoSuchPaddingException e)
			{
                LogUtil.e("IntPdfActivity", "No such padding");
            }
			catch (InvalidKeyException e)
			{
                LogUtil.e("IntPdfActivity", "Invalid key");
            }

			if (bShowReadme)
			{
				ret = pdfDoc.Open(filePath, null);
			}
			else
			{
	    		ret = pdfDoc.OpenMem(causeBuf, null);
			}
		}
		else
		{
            ret = pdfDoc.Open(filePath, null);
		}

		// Only 0 means success; every other code just picks the log message and then leads into
		// the re-download below.
		switch(ret)
		{
			case 0:
	             LogUtil.i("IntPdfActivity", "Openning PDF:" + filePath);
	             return true;
			 case -2:
	             LogUtil.e("IntPdfActivity", "Unknown encryption. Cannot open PDF:" + filePath);
	             break;
			 case -1:
	             LogUtil.e("IntPdfActivity", "Need input password. Cannot open PDF:" + filePath);
	             break;
			 case -3:
	             LogUtil.e("IntPdfActivity", "Damaged or invalid format. Cannot open PDF:" + filePath);
	             break;
			 case -10:
	             LogUtil.e("IntPdfActivity", "Access denied or invalid file path. Cannot open PDF:" + filePath);
	             break;
			 default:
	             LogUtil.e("IntPdfActivity", "Unknown error. Cannot open PDF:" + filePath);
	             break;
		}
		// Releases the reader, then the document, then the native temp files, in the same order as
		// onDestroy, before a fresh download begins.
		if (ret != 0) {

            downloadLibrary.ResetItem(url);

            if( pdfViewer != null ) {
                pdfViewer.PDFClose();
                pdfViewer = null;
            }
            if( pdfDoc != null ) {
                pdfDoc.Close();
                pdfDoc = null;
            }
            if(bInitialized) {
                Global.RemoveTmp();
                bInitialized = false;
            }

            String reDownloadMsg = EPLocal.getString(275) + " " +
                                    EPLocal.getString(468) + " ";
            reDownloadMsg += EPLocal.getString(204);

            Toast.makeText(this, reDownloadMsg, Toast.LENGTH_SHORT).show();

            LogUtil.i("IntPdfActivity", "Re-downloading corrupt or damaged file:" + url );
            InitiateDownload();
        }

        return false;
    }
	
	/**
	 * Releases the reader before the document it displays, then the native temp files, each one
	 * only if it is still held.
	 */
	@Override
    public void onDestroy()
	{
		super.onDestroy();

        if( pdfViewer != null )
		{
			pdfViewer.PDFClose();
			pdfViewer = null;
		}
		if( pdfDoc != null )
		{
			pdfDoc.Close();
			pdfDoc = null;
		}
		if(bInitialized)
		{
			Global.RemoveTmp();
			bInitialized = false;
		}
	}	
	
	@Override
	public void OnPageModified(int pageno) {
	}

	@Override
	public void OnPageChanged(int pageno) {
	}

	/**
	 * Only annotations that carry a URI open anything; the URI goes to whichever activity handles
	 * ACTION_VIEW for it.
	 */
	@Override
	public void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot)
	{

		if(annot == null)
		{
			return;
		}

		String str = annot.GetURI();

		if(str != null)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
			startActivity(intent);
		}
	}
	
	@Override
	public void OnSelectEnd(String text)
	{
	}

	@Override
	public void OnOpenURI(String url)
	{
	}

	@Override
	public void OnOpenAttachment(String path)
	{
	}

	@Override
	public void OnOpenSound(int[] rect, String path)
	{
	}

	@Override
	public void OnOpenMovie(String path)
	{
	}

	@Override
	public void OnOpen3D(String path)
	{
	}
	
}
