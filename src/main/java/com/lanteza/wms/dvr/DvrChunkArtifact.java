package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * A class that couples a storage container and file within that container.
 */
public class DvrChunkArtifact
{
    public String container;
    public String artifact;
    public int size;
    
    public DvrChunkArtifact(String container, String artifact, int size)
    {
        super();
        
        this.container = container;
        this.artifact = artifact;
        this.size = size;
    }
    
    /**
     * Returns a path for the artifact
     * (container and artifact name).
     * 
     * @return the full file system path to this object.
     */
    public String getPath()
    {
        return container + IDvrFileSystem.separator + artifact;
    }
    
    @Override
    public String toString()
    {
        String format = FileChunk.startsWith(55 * 55, "");
        return String.format(format, container, artifact, this.size);
    }
}
